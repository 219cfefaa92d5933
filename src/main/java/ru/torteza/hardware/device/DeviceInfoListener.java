package ru.torteza.hardware.device;

/**
 * Слушатель сведений об устройстве.
 */
public interface DeviceInfoListener {

	/**
	 * Called with information about one device, in the form sent to the server.
	 */
	void onDeviceInfo(DeviceInfo info);
}
