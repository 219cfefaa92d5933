package ru.torteza.input.model.field;

/**
 * A screen or a field cannot be built from its description.
 */
public class InitException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so code building screens must catch or declare it.
	 */
	public InitException(String message) {
		super(message);
	}

	public InitException(String message, Throwable cause) {
		super(message, cause);
	}

	public InitException(Throwable cause) {
		super(cause);
	}
}
