package ru.torteza.hardware.device.cashin.validator;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;

/**
 * Купюроприёмник терминала без приёма наличных (тип ValidatorCashless): устройства нет, наличные
 * не принимаются, состояние всегда Ok.
 */
public class CashlessValidator extends Validator {

	/**
	 * Sets the device info at once, so getInfo is never null for this type.
	 */
	public CashlessValidator() {
		info = new DeviceInfo(DeviceType.ValidatorCashless);
	}

	@Override
	public void run() {
		setStatus(ValidatorStatus.Ok);
	}

	@Override
	public String toString() {
		return "CashlessValidator";
	}
}
