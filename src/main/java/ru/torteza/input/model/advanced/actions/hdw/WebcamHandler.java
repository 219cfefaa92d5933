package ru.torteza.input.model.advanced.actions.hdw;

/**
 * The camera of the kiosk as a scenario uses it.
 */
public interface WebcamHandler {

	/** Takes a picture and returns it as a JPEG. */
	byte[] takePhoto() throws HardwareException;
}
