package ru.torteza.hardware.scanner;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialLine;
import ru.torteza.io.serial.SerialPort;

/**
 * Определитель типа устройства на последовательном порту: посылает запрос идентификации и
 * узнаёт тип по ответу.
 */
public final class DTFImpl {

	private static final Logger log = Logger.getLogger(DTFImpl.class);

	private static final DTFImpl instance = new DTFImpl();

	private DTFImpl() {
	}

	public static DTFImpl getInstance() {
		return instance;
	}

	/**
	 * @return тип устройства, ответившего на порту с его текущими параметрами, или null
	 */
	public DeviceType find(SerialPort port) {
		// port must not be null; identification uses the port's own parameters and does not search
		// other settings.
		String answer = SerialLine.identify(port.getName(), port.getParams());
		if (answer == null) {
			return null;
		}
		try {
			// The answer must match a DeviceType constant name exactly, case included; anything
			// else gives null.
			return DeviceType.valueOf(answer);
		} catch (IllegalArgumentException ex) {
			log.warn("Неизвестный ответ устройства на порту " + port.getName() + ": " + answer);
			return null;
		}
	}
}
