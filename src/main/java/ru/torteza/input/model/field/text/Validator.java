package ru.torteza.input.model.field.text;

/**
 * Tells whether a whole value is acceptable.
 */
public interface Validator {

	/**
	 * TextField calls this only for a non-empty value within the maximum length that passes the
	 * filter.
	 */
	boolean isValid(String value);
}
