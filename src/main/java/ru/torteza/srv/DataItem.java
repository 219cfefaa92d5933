package ru.torteza.srv;

import java.io.Serializable;

/**
 * Пара ключ-значение из ответа сервера.
 */
public class DataItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String key;
	private String value;

	/**
	 * There are no setters, so fields are fixed at construction. This form leaves both null.
	 */
	public DataItem() {
	}

	public DataItem(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "DataItem[key=" + key + ", value=" + value + "]";
	}
}
