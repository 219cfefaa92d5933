package ru.torteza.input.model.field.text;

/**
 * Changes a value before it is stored (for example drops leading zeros).
 */
public interface Modificator {

	/**
	 * NumericField applies it before the data formatter; it can receive null for an empty field.
	 */
	String modify(String value);
}
