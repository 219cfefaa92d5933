package ru.torteza.hdw.dev.barcode;

import org.slf4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Создание драйверов сканеров hdw по имени драйвера.
 */
public class BarcodeFactory {

	/** считыватель смарт-карт PC/SC */
	public static final String PCSC = "pcsc";

	private BarcodeFactory() {
	}

	/**
	 * @throws IllegalArgumentException неизвестный драйвер
	 */
	public static BarcodeScannerDriver createDriver(String name, SerialPort port, BarOptions options, Logger log) {
		// The name matches case-insensitively, so "PCSC" is accepted. The port is not passed to
		// this driver.
		if (PCSC.equalsIgnoreCase(name)) {
			log.info("Create barcode driver " + name);
			// A null options object falls back to the defaults, a 500 ms poll period.
			return new PcscBarcodeDriver(options == null ? new BarOptions() : options, log);
		}
		throw new IllegalArgumentException("Unknown barcode driver: " + name);
	}
}
