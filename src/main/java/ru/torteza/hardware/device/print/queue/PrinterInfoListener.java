package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.DeviceInfo;

/**
 * Слушатель информации о принтере (модель, серийный номер, прошивка).
 */
public interface PrinterInfoListener {

	/**
	 * Called from the queue thread only when the info differs from the last non-null one.
	 * Exceptions are logged and not passed on.
	 */
	void onInfo(DeviceInfo info);
}
