package ru.torteza.input.model.field.text;

/**
 * Tells whether a character may be typed at a position of the value.
 */
public interface Filter {

	/**
	 * pos is the place the character would take in the value, counted from 0.
	 */
	boolean isAllowed(char ch, int pos);
}
