package ru.torteza.input.model.advanced.actions.hdw;

/**
 * A device asked for by a scenario failed or is missing.
 */
public class HardwareException extends Exception {

	private static final long serialVersionUID = 1L;

	public HardwareException(String message) {
		super(message);
	}

	/**
	 * Wraps a lower-level device failure and keeps it as the cause.
	 */
	public HardwareException(Throwable cause) {
		super(cause);
	}
}
