package ru.torteza.gui.timeout;

/**
 * Слушатель смены таймаута бездействия (при смене модуля).
 */
public interface InactivityTimeoutListener {

	/**
	 * @param timeout таймаут бездействия нового модуля, секунд
	 */
	void onChange(int timeout);
}
