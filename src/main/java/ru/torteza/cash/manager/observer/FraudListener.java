package ru.torteza.cash.manager.observer;

/**
 * Слушатель обнаружения мошенничества при приёме наличных.
 */
public interface FraudListener {

	/**
	 * @param timeout время блокировки (настройка fraud timeout), может быть null
	 */
	void fraudDetected(Integer timeout);
}
