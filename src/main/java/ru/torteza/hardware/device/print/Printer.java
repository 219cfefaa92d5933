package ru.torteza.hardware.device.print;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.status.PrinterStatus;

/**
 * Печатающее устройство. Печатает готовый (отрендеренный) текст документа.
 */
public interface Printer {

	/**
	 * VoidPrinter answers None, a KKM answers Kkm, and a KKM in printer mode answers Pos. Callers
	 * can branch on this instead of on the class.
	 */
	PrinterType getType();

	/** Класс устройства: PosPrinter, FiscalPrinter или IppPrinter */
	DeviceClass getDeviceClass();

	/** Тип устройства из конфигурации, null если нет */
	DeviceType getDeviceType();

	/** Текущее состояние устройства (опрос) */
	PrinterStatus getStatus() throws IOException;

	/** Информация об устройстве, null если нет */
	DeviceInfo getInfo();

	/** Ширина печати в символах */
	int getWidth();

	/** Печать документа, строки разделены '\n' */
	void print(String document) throws IOException;
}
