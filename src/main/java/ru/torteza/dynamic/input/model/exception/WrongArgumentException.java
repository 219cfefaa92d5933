package ru.torteza.dynamic.input.model.exception;

/**
 * A message or a field of a dynamic form is built with a missing or wrong argument.
 */
public class WrongArgumentException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so every constructor that validates its arguments must declare it.
	 */
	public WrongArgumentException(String message) {
		super(message);
	}
}
