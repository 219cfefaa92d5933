package ru.torteza.hardware.device.hopper;

/**
 * Слушатель состояния хоппера: 0 - исправен, иначе код ошибки.
 */
public interface HopperStateListener {

	/**
	 * Called on every setState, even when the state has not changed.
	 */
	void onState(int state);
}
