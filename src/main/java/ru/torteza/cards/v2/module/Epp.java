package ru.torteza.cards.v2.module;

/**
 * The encrypting PIN pad as the card module uses it: one PIN entry at a time, for the card number
 * given, ending in a PIN block.
 */
public interface Epp extends ModuleDevice {

	/** Starts PIN entry; keys pressed come to the listener */
	void startPinEntry(String pan, EppListener listener);

	/** Stops a PIN entry in progress; nothing more comes to its listener */
	void stopPinEntry();

	/** Listener of one PIN entry */
	interface EppListener {
		/** A digit was pressed or cleared; count is the number of digits entered so far */
		void onDigits(int count);

		/** Enter was pressed; the ISO 9564 PIN block of the PIN as hex */
		void onPinBlock(String pinBlock);

		/** Cancel was pressed */
		void onCancel();

		/** The pin pad failed */
		void onError(String message);
	}
}
