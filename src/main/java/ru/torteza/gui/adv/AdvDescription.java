package ru.torteza.gui.adv;

import ru.torteza.reference.adv.Banner;

/**
 * Баннер, назначенный рекламному месту, и вид его содержимого.
 */
public class AdvDescription {

	private final Banner banner;
	private final ContentType contentType;

	/**
	 * Built by AdvExtractor only with a found banner; contentType comes from its url.
	 */
	public AdvDescription(Banner banner, ContentType contentType) {
		this.banner = banner;
		this.contentType = contentType;
	}

	public Banner getBanner() {
		return banner;
	}

	public ContentType getContentType() {
		return contentType;
	}

	@Override
	public String toString() {
		return contentType + ":" + banner;
	}
}
