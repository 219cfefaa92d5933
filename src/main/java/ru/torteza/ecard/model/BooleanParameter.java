package ru.torteza.ecard.model;

/**
 * A yes/no property of a transport card; the string value is its text to show, the value "true"
 * or "false".
 */
public class BooleanParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	public BooleanParameter(String type, String name, String value) {
		super(type, name, value);
	}

	/** Text to show */
	public String getStringValue() {
		// Returns the name, not the value; the "true" or "false" string is in getValue.
		return getName();
	}
}
