package ru.torteza.hardware.device.fcontroller;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;

/**
 * Создание фискального контроллера (элемент fiscal-controller конфигурации).
 */
public class FiscalControllerFactory {

	private static final Logger log = Logger.getLogger("fcontroller");

	private FiscalControllerFactory() {
	}

	/**
	 * @param type тип контроллера
	 * @param serialNo серийный номер (null - первый найденный)
	 * @return контроллер или null
	 */
	public static FiscalControllerAdapter CreateFiscalController(DeviceType type, String serialNo) {
		// A null type is logged and gives null, which callers must check.
		if (type == null) {
			log.error("Не задан тип фискального контроллера");
			return null;
		}
		log.info("Создаю фискальный контроллер " + type + (serialNo == null ? "" : ", серийный номер " + serialNo));
		// Every non-null type makes the same controller class, and the type is passed to it.
		return new UsbFiscalController(type, serialNo);
	}
}
