package ru.torteza.dynamic.input.model.field.impl;

/**
 * One choice of a selector field.
 */
public class SelectorElement {

	private final String title;
	private final String value;

	/**
	 * Either text may be null; the serializer then leaves it out.
	 */
	public SelectorElement(String title, String value) {
		this.title = title;
		this.value = value;
	}

	public String getTitle() {
		return title;
	}

	public String getValue() {
		return value;
	}
}
