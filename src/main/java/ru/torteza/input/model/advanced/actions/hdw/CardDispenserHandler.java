package ru.torteza.input.model.advanced.actions.hdw;

/**
 * The card dispenser as a scenario uses it.
 */
public interface CardDispenserHandler {

	/** Gives a card out to the customer. */
	void dispense() throws HardwareException;

	/** Takes a card not taken by the customer back into the bin. */
	void capture() throws HardwareException;
}
