package ru.torteza.input.model.field.text;

/**
 * Shows the value as it is.
 */
public class VoidFormatter implements Formatter {

	@Override
	public String format(String value) {
		// Returns the same string, null included; this is the default formatter of TextField.
		return value;
	}
}
