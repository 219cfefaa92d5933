package ru.torteza.hardware.device.cashin.validator.statistics;

/**
 * Слушатель событий статистики приёма купюр.
 */
public interface StatisticListener {

	/**
	 * Runs on the thread that reports the event; a RuntimeException from it is caught and logged.
	 */
	void notify(Event event);
}
