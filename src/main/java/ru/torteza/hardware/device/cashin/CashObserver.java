package ru.torteza.hardware.device.cashin;

import ru.torteza.cash.unit.CashUnit;

/**
 * Наблюдатель принятых купюр и монет.
 */
public interface CashObserver {

	/** Устройство приняло денежную единицу */
	void notify(CashUnit cu);
}
