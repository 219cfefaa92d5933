package ru.torteza.hdw.dev.crd;

/**
 * Ошибка картридера.
 */
public class CardReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public CardReaderException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level failure as a reader error.
	 */
	public CardReaderException(String message, Throwable cause) {
		super(message, cause);
	}
}
