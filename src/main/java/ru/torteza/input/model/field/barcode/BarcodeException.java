package ru.torteza.input.model.field.barcode;

/**
 * A scanned code does not fit the parser of the screen.
 */
public class BarcodeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked, so every caller of parse must deal with a code that can't be read.
	 */
	public BarcodeException(String message) {
		super(message);
	}

	public BarcodeException(String message, Throwable cause) {
		super(message, cause);
	}
}
