package ru.torteza.cards.v2.module;

/**
 * Answer to {@link UserInterfaceEventListener#onDialog}: 1 yes/ok, 0 no/cancel, -2 unknown dialog.
 */
public interface DialogListener {
	/**
	 * Receives one of the codes listed above for this dialog.
	 */
	void onResult(int result);

	void onTimeout();
}
