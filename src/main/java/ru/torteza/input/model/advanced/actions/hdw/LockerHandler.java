package ru.torteza.input.model.advanced.actions.hdw;

/**
 * A locker (cell) of the kiosk as a scenario uses it.
 */
public interface LockerHandler {

	void open(int cell) throws HardwareException;

	/**
	 * Reports the state of the given cell. A failure throws HardwareException.
	 */
	boolean isClosed(int cell) throws HardwareException;
}
