package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A text field: a prefix and a postfix shown around it, a maximum length and a regular expression
 * the value must match.
 */
public class TextField extends CommonField {

	/**
	 * Each attribute may be null, meaning not set. The serializer then omits it, and a missing key
	 * reads back as null.
	 */
	private String prefix;
	private String postfix;
	/**
	 * An Integer, so that "no limit" stays distinct from a limit of 0.
	 */
	private Integer maxLength;
	private String regex;

	public TextField(String code, String title) throws WrongArgumentException {
		super(code, title);
	}

	@Override
	public FieldType getType() {
		return FieldType.TEXT;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	public String getRegex() {
		return regex;
	}

	public void setRegex(String regex) {
		this.regex = regex;
	}
}
