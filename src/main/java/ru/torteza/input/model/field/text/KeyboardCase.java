package ru.torteza.input.model.field.text;

/**
 * The letter case a keyboard starts with.
 */
public enum KeyboardCase {
	/**
	 * Keyboard starts in Upper unless told otherwise.
	 */
	Lower, Upper
}
