package ru.torteza.input.model.field.selector;

import java.util.Map;

import ru.torteza.input.model.Data;

/**
 * One choice of a selector: its title, its value, an image, data that come with the choice and
 * custom data (for example a redirect or a nested screen sequence).
 */
public class SelectorItem {

	private String title;
	/**
	 * The value has no setter, so the value an item matches is fixed when it is built.
	 */
	private String value;
	private String image;
	private String id;
	/**
	 * True unless the five-argument constructor says otherwise.
	 */
	private boolean enabled = true;
	private Data data;
	private Map<String, Object> customData;

	public SelectorItem(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public SelectorItem(String title, String value, String id, String image, boolean enabled) {
		this(title, value);
		this.id = id;
		this.image = image;
		this.enabled = enabled;
	}

	/** An id of the item (for example of the service it stands for). */
	public String getId() {
		return id;
	}

	/** A disabled item is shown but cannot be chosen. */
	public boolean isEnabled() {
		return enabled;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getValue() {
		return value;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public Map<String, Object> getCustomData() {
		return customData;
	}

	public void setCustomData(Map<String, Object> customData) {
		this.customData = customData;
	}

	@Override
	public String toString() {
		return "SelectorItem{title=" + title + ", value=" + value + "}";
	}
}
