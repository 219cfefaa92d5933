package ru.torteza.srv.api.verify;

import java.io.Serializable;

/**
 * Элемент ответа на проверку номера: ключ, значение, их подписи, тип аргумента и флаги.
 */
public class VerifyDataItem implements Serializable {

	/**
	 * Kept at 1 so items serialized before a field change still load; added fields come back null.
	 */
	private static final long serialVersionUID = 1L;

	private String key;
	private String keyTitle;
	private String value;
	private String valueTitle;
	private ArgumentType type;
	/**
	 * Boxed, so null means no flags were given; unboxing it without a check throws
	 * NullPointerException.
	 */
	private Integer flags;

	/**
	 * All fields stay null; with no setters, only reflection or deserialization can fill them.
	 */
	public VerifyDataItem() {
	}

	public VerifyDataItem(String key, String keyTitle, String value, String valueTitle, ArgumentType type, Integer flags) {
		this.key = key;
		this.keyTitle = keyTitle;
		this.value = value;
		this.valueTitle = valueTitle;
		this.type = type;
		this.flags = flags;
	}

	public String getKey() {
		return key;
	}

	public String getKeyTitle() {
		return keyTitle;
	}

	public String getValue() {
		return value;
	}

	public String getValueTitle() {
		return valueTitle;
	}

	public ArgumentType getType() {
		return type;
	}

	public Integer getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		return "VerifyDataItem[key=" + key + ", keyTitle=" + keyTitle + ", value=" + value + ", valueTitle=" + valueTitle + ", type=" + type + ", flags=" + flags + "]";
	}
}
