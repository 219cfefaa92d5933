package ru.torteza.system.util;

/**
 * Ошибка проверки или создания файла либо папки.
 */
public class FileUtilException extends Exception {

	/**
	 * Exceptions are Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public FileUtilException(String message) {
		super(message);
	}

	public FileUtilException(String message, Throwable cause) {
		super(message, cause);
	}
}
