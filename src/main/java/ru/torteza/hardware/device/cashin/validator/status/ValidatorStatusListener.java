package ru.torteza.hardware.device.cashin.validator.status;

/**
 * Слушатель состояния купюро- или монетоприёмника.
 */
public interface ValidatorStatusListener {

	/**
	 * Called on every reported state, even when it is the same as before.
	 */
	void update(ValidatorStatus status);
}
