package ru.torteza.hardware.device.scanner;

/**
 * Способ подключения сканера штрихкода (атрибут type элемента barcode-scanner).
 */
public enum BarcodeScannerType {
	/** сканер на последовательном порту */
	Serial,
	/** сканер в режиме клавиатуры (эмуляция ввода с клавиатуры) */
	Keyboard,
	/** считыватель смарт-карт PC/SC */
	SmartCard,
	/** сканер как устройство ввода событий ОС */
	KeyboardEvent
}
