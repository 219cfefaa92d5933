package ru.torteza.srv;

import java.io.Serializable;

/**
 * Пара ключ-значение из ответа сервера.
 */
public class DataItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	public DataItem() {
	}

	public DataItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return "DataItem[key=" + key + ", value=" + value + "]";
	}
}
