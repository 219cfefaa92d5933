package ru.torteza.gui.adv;

/**
 * Вид содержимого рекламного места.
 */
public enum ContentType {
	/** картинка (в том числе анимированная gif) */
	Image,
	/** ролик */
	Movie;

	/**
	 * Вид по адресу файла: ролики - avi, mp4, mpg, mpeg, wmv, flv; остальное - картинки.
	 */
	public static ContentType byUrl(String url) {
		// Case-insensitive, null is an image; e.g. "clip.MP4" is a movie, but anything after the
		// extension makes it an image.
		String u = url == null ? "" : url.toLowerCase();
		return u.matches(".*\\.(avi|mp4|mpg|mpeg|wmv|flv)$") ? Movie : Image;
	}
}
