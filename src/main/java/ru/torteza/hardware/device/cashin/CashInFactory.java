package ru.torteza.hardware.device.cashin;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.CashlessValidator;
import ru.torteza.hardware.device.cashin.validator.CoinAcceptorStub;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.ValidatorStub;
import ru.torteza.io.serial.SerialPort;

/**
 * Создаёт драйвер купюро- или монетоприёмника по типу из configuration.xml.
 */
public final class CashInFactory {

	private static final Logger log = Logger.getLogger(CashInFactory.class);

	private CashInFactory() {
	}

	/**
	 * @return драйвер или null, если тип не поддерживается
	 */
	public static Validator createInstance(DeviceType type, SerialPort port) {
		// A null type returns before anything is logged, so nothing is written to the log for it.
		if (type == null) {
			return null;
		}
		log.info("Создаю драйвер " + type + " на порту " + (port == null ? null : port.getName()));
		switch (type) {
			// ValidatorStub and ValidatorStub2 build the same class and differ only in the name
			// string passed in.
			case ValidatorStub:
				return new ValidatorStub(type, port, "validator");
			case ValidatorStub2:
				return new ValidatorStub(type, port, "validator2");
			case ValidatorCashless:
				// The port is not used here: this device type has no hardware to talk to.
				return new CashlessValidator();
			case CoinAcceptorStub:
				return new CoinAcceptorStub(port);
			// Unknown types are logged and give null, so callers must check the result.
			default:
				log.error("Неизвестный тип приёмника наличных: " + type);
				return null;
		}
	}
}
