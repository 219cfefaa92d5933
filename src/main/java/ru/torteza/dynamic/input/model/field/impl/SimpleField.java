package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A value sent to (or received from) the server as it is.
 */
public class SimpleField implements Field {

	/**
	 * Unlike CommonField it has no error, info or state, and its value is fixed at construction.
	 */
	private final String code;
	private final String title;
	private final Object value;

	/**
	 * The same code rule as CommonField: a null or empty code is rejected.
	 */
	public SimpleField(String code, String title, Object value) throws WrongArgumentException {
		if (code == null || code.isEmpty()) {
			throw new WrongArgumentException("Field code is empty");
		}
		this.code = code;
		this.title = title;
		this.value = value;
	}

	@Override
	public FieldType getType() {
		return FieldType.SIMPLE;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return "SIMPLE{code=" + code + ", value=" + value + "}";
	}
}
