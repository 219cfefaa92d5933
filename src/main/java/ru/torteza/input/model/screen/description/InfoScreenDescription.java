package ru.torteza.input.model.screen.description;

/**
 * A screen with a text (info), an image and the key of the data context it is about.
 */
public class InfoScreenDescription extends ScreenDescription {

	private String info;
	private String image;
	/**
	 * The key of the data context the screen is about.
	 */
	private String key;

	public InfoScreenDescription() {
		// Default type "info"; the other constructor takes another screen type.
		super("info");
	}

	public InfoScreenDescription(String type) {
		super(type);
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
