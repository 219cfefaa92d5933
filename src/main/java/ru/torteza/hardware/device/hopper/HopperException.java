package ru.torteza.hardware.device.hopper;

/**
 * Ошибка хоппера (нет монет, застревание, отказ устройства).
 */
public class HopperException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception: callers of hopper operations must catch it or declare it.
	 */
	public HopperException(String message) {
		super(message);
	}

	public HopperException(String message, Throwable cause) {
		super(message, cause);
	}
}
