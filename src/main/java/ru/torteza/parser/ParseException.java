package ru.torteza.parser;

/**
 * Ошибка разбора описания формы или сценария.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message) {
		super(message);
	}

	/**
	 * The message becomes cause.toString(), or null when cause is null.
	 */
	public ParseException(Throwable cause) {
		super(cause);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
