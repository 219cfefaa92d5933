package ru.torteza.hardware.device.cashin;

import ru.torteza.hardware.device.cashin.validator.Validator;

/**
 * Купюроприёмник и монетоприёмник терминала.
 */
public final class CashDeviceManager {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and needs no
	 * locking.
	 */
	private static final CashDeviceManager instance = new CashDeviceManager();

	/**
	 * Volatile so that a device set by one thread is seen by others without locking; null means no
	 * device.
	 */
	private volatile Validator defaultCashValidator;
	private volatile Validator defaultCoinValidator;

	private CashDeviceManager() {
	}

	public static CashDeviceManager getInstance() {
		return instance;
	}

	/**
	 * Null means no bill acceptor has been set yet.
	 */
	public Validator getDefaultCashValidator() {
		return defaultCashValidator;
	}

	public void setDefaultCashValidator(Validator validator) {
		this.defaultCashValidator = validator;
	}

	/** @return монетоприёмник или null, если его нет */
	public Validator getDefaultCoinValidator() {
		return defaultCoinValidator;
	}

	public void setDefaultCoinValidator(Validator validator) {
		this.defaultCoinValidator = validator;
	}
}
