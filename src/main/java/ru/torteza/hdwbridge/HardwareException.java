package ru.torteza.hdwbridge;

/**
 * Ошибка работы с устройством в обработчиках смарт-карт.
 */
public class HardwareException extends Exception {

	private static final long serialVersionUID = 1L;

	public HardwareException(String message) {
		super(message);
	}

	public HardwareException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The message becomes cause.toString().
	 */
	public HardwareException(Throwable cause) {
		super(cause);
	}
}
