package ru.torteza.hardware.device.print.status;

import ru.torteza.hardware.device.DeviceClass;

/**
 * Наблюдатель состояния принтера, подключается к очереди печати.
 */
public interface PrinterStatusObserver {

	/**
	 * Изменилось состояние принтера класса deviceClass
	 */
	void update(DeviceClass deviceClass, PrinterStatus status);

	/**
	 * Ошибка при печати документа (текст для сервера)
	 */
	void errorEvent(String comment);
}
