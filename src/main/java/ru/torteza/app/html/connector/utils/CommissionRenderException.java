/*
 * Checked exception that CommissionRender.generate throws when reading or evaluating a template
 * fails; the underlying exception is kept as the cause.
 */
package ru.torteza.app.html.connector.utils;

public class CommissionRenderException extends Exception {

	public CommissionRenderException() {
		super();
	}

	public CommissionRenderException(String message) {
		super(message);
	}

	public CommissionRenderException(String message, Throwable cause) {
		super(message, cause);
	}

	public CommissionRenderException(Throwable cause) {
		super(cause);
	}

}
