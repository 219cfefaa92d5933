package ru.torteza.system.util.os;

/**
 * Ошибка выполнения действия операционной системы.
 */
public class OsException extends Exception {

	private static final long serialVersionUID = 1L;

	public OsException(String message) {
		super(message);
	}

	public OsException(String message, Throwable cause) {
		super(message, cause);
	}
}
