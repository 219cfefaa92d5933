package ru.torteza.hdw.handling;

/**
 * Слушатель состояния устройства.
 */
public interface DeviceStateListener {

	/**
	 * Through DeviceHandling, this is called only when the state changes, and once on adding if a
	 * state is known.
	 */
	void onState(DeviceState state);
}
