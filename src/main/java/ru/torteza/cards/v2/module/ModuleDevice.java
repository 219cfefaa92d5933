package ru.torteza.cards.v2.module;

import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * A device of the card module as the application watches it: its info, state and problems.
 */
public interface ModuleDevice {

	/**
	 * Listeners are only added here; no method of this interface removes them.
	 */
	void addDeviceInfoListener(DeviceInfoListener listener);

	void addDeviceProblemListener(DeviceProblemListener listener);

	void addStateListener(DeviceStateListener listener);
}
