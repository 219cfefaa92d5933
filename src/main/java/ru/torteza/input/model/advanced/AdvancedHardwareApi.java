package ru.torteza.input.model.advanced;

import ru.torteza.input.model.advanced.actions.hdw.CardDispenserHandler;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.LockerHandler;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.hdw.WebcamHandler;

/**
 * The devices a scenario may use; a device the terminal has not got is null.
 */
public interface AdvancedHardwareApi {

	SmartCardHandler getSmartCardHandler();

	CardReaderHandler getCardReaderHandler();

	CardDispenserHandler getCardDispenserHandler();

	/**
	 * This getter may return null, like every device here. PrintStep turns a null printer into a
	 * HardwareException, which fails the action.
	 */
	Printer getPrinter();

	LockerHandler getLockerHandler();

	WebcamHandler getWebcamHandler();
}
