package ru.torteza.system.util.network;

/**
 * Наблюдатель состояния связи с сервером.
 */
public interface NetObserver {

	/**
	 * @param netError true - связи с сервером нет, false - связь есть
	 */
	void update(boolean netError);
}
