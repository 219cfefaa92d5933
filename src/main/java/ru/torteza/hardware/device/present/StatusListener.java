package ru.torteza.hardware.device.present;

/**
 * Слушатель состояния устройства выдачи подарков.
 */
public interface StatusListener {

	/**
	 * Dispenser never passes null here.
	 */
	void onStatus(Status status);
}
