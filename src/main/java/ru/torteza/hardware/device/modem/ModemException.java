package ru.torteza.hardware.device.modem;

/**
 * Ошибка обмена с модемом.
 */
public class ModemException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModemException(String message) {
		super(message);
	}

	/**
	 * Keeps the lower-level exception as the cause, so it appears in the log.
	 */
	public ModemException(String message, Throwable cause) {
		super(message, cause);
	}
}
