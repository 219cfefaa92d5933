package ru.torteza.hdwbridge;

/**
 * Журнал, который приложение передает обработчикам смарт-карт.
 */
public interface Logger {

	void info(String message);

	/**
	 * Logs the message together with the failure that caused it.
	 */
	void error(String message, Throwable ex);
}
