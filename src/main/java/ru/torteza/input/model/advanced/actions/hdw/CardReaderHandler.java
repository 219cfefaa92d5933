package ru.torteza.input.model.advanced.actions.hdw;

/**
 * The card reader as a scenario uses it.
 */
public interface CardReaderHandler {

	/**
	 * Each call throws HardwareException when the reader fails or is missing.
	 */
	void enable() throws HardwareException;

	void disable() throws HardwareException;

	void eject() throws HardwareException;

	void release() throws HardwareException;

	/** Track 1, 2 or 3 of the magnetic stripe. */
	String readTrack(int trackId) throws HardwareException;
}
