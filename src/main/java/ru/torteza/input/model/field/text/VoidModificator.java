package ru.torteza.input.model.field.text;

/**
 * Keeps the value as it is.
 */
public class VoidModificator implements Modificator {

	@Override
	public String modify(String value) {
		// Returns the argument unchanged, null included.
		return value;
	}
}
