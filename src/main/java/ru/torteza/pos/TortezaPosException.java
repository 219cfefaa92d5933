package ru.torteza.pos;

/**
 * Ошибка pos-терминала.
 */
public class TortezaPosException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public TortezaPosException(String message) {
		super(message);
	}

	public TortezaPosException(String message, Throwable cause) {
		super(message, cause);
	}
}
