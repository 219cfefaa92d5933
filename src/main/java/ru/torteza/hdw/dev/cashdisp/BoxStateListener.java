package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.storage.cash.BoxId;

/**
 * Слушатель состояния кассет диспенсера.
 */
public interface BoxStateListener {

	/**
	 * Called with the cassette and its new state.
	 */
	void onChange(BoxId boxId, BoxState boxState);
}
