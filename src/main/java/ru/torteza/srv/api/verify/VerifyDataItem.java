package ru.torteza.srv.api.verify;

import java.io.Serializable;

/**
 * Элемент ответа на проверку номера: ключ, значение, их подписи, тип аргумента и флаги.
 */
public class VerifyDataItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String keyTitle;
	private String value;
	private String valueTitle;
	private ArgumentType type;
	private Integer flags;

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

	public void setKey(String key) {
		this.key = key;
	}

	public String getKeyTitle() {
		return keyTitle;
	}

	public void setKeyTitle(String keyTitle) {
		this.keyTitle = keyTitle;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueTitle() {
		return valueTitle;
	}

	public void setValueTitle(String valueTitle) {
		this.valueTitle = valueTitle;
	}

	public ArgumentType getType() {
		return type;
	}

	public void setType(ArgumentType type) {
		this.type = type;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	@Override
	public String toString() {
		return "VerifyDataItem[key=" + key + ", keyTitle=" + keyTitle + ", value=" + value + ", valueTitle=" + valueTitle + ", type=" + type + ", flags=" + flags + "]";
	}
}
