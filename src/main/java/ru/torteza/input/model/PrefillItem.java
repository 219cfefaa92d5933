package ru.torteza.input.model;

/**
 * A rule of a form that puts a property of the input environment into the data context before
 * the first screen: the key it is stored under, its title (or the id of the title) and flags.
 */
public class PrefillItem {

	private String key;
	private String keyId;
	private String title;
	private int flags;

	/**
	 * All fields stay null and flags stay 0 until set.
	 */
	public PrefillItem() {
	}

	/**
	 * title is used as text, and keyId as the id of a title.
	 */
	public PrefillItem(String key, String keyId, String title, int flags) {
		this.key = key;
		this.keyId = keyId;
		this.title = title;
		this.flags = flags;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		return "PrefillItem{key=" + key + ", keyId=" + keyId + ", title=" + title + ", flags=" + flags + "}";
	}
}
