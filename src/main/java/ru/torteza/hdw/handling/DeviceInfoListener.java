package ru.torteza.hdw.handling;

/**
 * Слушатель информации об устройстве.
 */
public interface DeviceInfoListener {

	/**
	 * Through DeviceHandling, this is also called at once on adding if info is already known.
	 */
	void onDeviceInfo(DeviceInfo info);
}
