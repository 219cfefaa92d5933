package ru.torteza.app;

/**
 * Приложение терминала: запуск и останов (останов приходит и по команде {@link Commander}).
 */
public interface Application {

	/**
	 * Запуск приложения.
	 */
	void start();

	/**
	 * Останов приложения.
	 */
	void stop();
}
