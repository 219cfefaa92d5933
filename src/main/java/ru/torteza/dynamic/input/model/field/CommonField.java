package ru.torteza.dynamic.input.model.field;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;

/**
 * A field the customer fills: besides code, title and value it has the error of its last value
 * (from the server), help texts and a state.
 */
public abstract class CommonField implements Field {

	private final String code;
	private final String title;
	private Object value;
	private String errorMessage;
	/**
	 * Info and state are never null: the setters turn null into a default, so getInfo() and
	 * getState() need no check.
	 */
	private FieldInfo info = new FieldInfo();
	private FieldState state = new FieldState();

	/**
	 * The code must be non-empty; a null title is allowed.
	 */
	protected CommonField(String code, String title) throws WrongArgumentException {
		if (code == null || code.isEmpty()) {
			throw new WrongArgumentException("Field code is empty");
		}
		this.code = code;
		this.title = title;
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

	public void setValue(Object value) {
		this.value = value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public FieldInfo getInfo() {
		return info;
	}

	public void setInfo(FieldInfo info) {
		this.info = info == null ? new FieldInfo() : info;
	}

	public FieldState getState() {
		return state;
	}

	public void setState(FieldState state) {
		this.state = state == null ? new FieldState() : state;
	}

	@Override
	public String toString() {
		// The type comes from the subclass through getType, not from a field.
		return getType() + "{code=" + code + ", title=" + title + ", value=" + value + ", error=" + errorMessage + "}";
	}
}
