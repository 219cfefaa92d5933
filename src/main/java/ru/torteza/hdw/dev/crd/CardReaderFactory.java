package ru.torteza.hdw.dev.crd;

import org.slf4j.Logger;

import ru.torteza.io.serial.SerialPort;

/**
 * Создание драйверов картридеров (элемент card-reader конфигурации).
 */
public class CardReaderFactory {

	private CardReaderFactory() {
	}

	/** Картридер на шине USB (HID), ищется по vendor/product и серийному номеру */
	public static CardReaderDriver createHIDDriver(String name, int vendor, int product, String serialNo,
			CardReaderOptions options, Logger log) {
		// Ids are logged in hex without padding, for example 0x0ABC is logged as "abc". The serial
		// number appears only in the log.
		log.info("Create HID card reader " + name + " " + Integer.toHexString(vendor) + ":" + Integer.toHexString(product)
				+ (serialNo == null ? "" : " sn " + serialNo));
		// The port name is "usb:" plus the same hex vendor and product, so serialNo does not tell
		// two equal readers apart.
		return new CardReaderStub(name, "usb:" + Integer.toHexString(vendor) + ":" + Integer.toHexString(product),
				options == null ? new CardReaderOptions() : options, log);
	}

	/** Картридер на последовательном порту */
	public static CardReaderDriver createDriver(String name, SerialPort port, Logger log) {
		// port must not be null, since its name is read here.
		log.info("Create card reader " + name + " on " + port.getName());
		// Serial readers always get default options, including eject on release.
		return new CardReaderStub(name, port.getName(), new CardReaderOptions(), log);
	}
}
