package ru.torteza.hardware.device.present;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfoListener;

/**
 * Создаёт драйвер устройства выдачи подарков.
 */
public final class Factory {

	private static final Logger log = Logger.getLogger(Factory.class);

	private Factory() {
	}

	/**
	 * Драйвер сетевого модуля выдачи подарков.
	 *
	 * @param driver тип модуля (атрибут type элемента network-module)
	 * @return драйвер или null для неизвестного типа
	 */
	public static Dispenser createNetwork(String driver, DispenserOptions options, DispenserNetworkOptions networkOptions,
			StatusListener statusListener, DeviceInfoListener infoListener) {
		// Only the "stub" type is known, matched ignoring case. Any other type, or null, is logged
		// and yields null.
		if ("stub".equalsIgnoreCase(driver)) {
			return new PresentDispenserStub(options, networkOptions, statusListener, infoListener);
		}
		log.error("Неизвестный модуль выдачи подарков: " + driver);
		return null;
	}
}
