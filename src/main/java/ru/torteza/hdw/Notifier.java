package ru.torteza.hdw;

/**
 * Уведомитель о проблемах драйверов устройств.
 */
public interface Notifier {

	/**
	 * Receives only the text of the problem.
	 */
	void notify(String message);
}
