package ru.torteza.srv.connector;

/**
 * Сбой обмена с сервером процессинга: нет связи, ошибка протокола или отказ сервера.
 */
public class ConnectorException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectorException(String message) {
		super(message);
	}

	public ConnectorException(String message, Throwable cause) {
		// Keeping the cause preserves the underlying IO or JSON failure in the stack trace.
		super(message, cause);
	}
}
