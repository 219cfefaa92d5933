package ru.torteza.reference;

/**
 * Ошибка чтения или сохранения справочников.
 */
public class ReferenceException extends Exception {

	/**
	 * Fixed serial version; change it only when the serialized form changes.
	 */
	private static final long serialVersionUID = 1L;

	public ReferenceException(String message) {
		super(message);
	}

	public ReferenceException(String message, Throwable cause) {
		super(message, cause);
	}
}
