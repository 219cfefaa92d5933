package ru.torteza.input.model.advanced.actions.request;

/**
 * A request to the processing server failed.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * RequestStep catches this in its background task and passes it on to onResult.
	 */
	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConnectorException(Throwable cause) {
		super(cause);
	}
}
