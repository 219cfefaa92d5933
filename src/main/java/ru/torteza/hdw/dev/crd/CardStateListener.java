package ru.torteza.hdw.dev.crd;

/**
 * Слушатель положения карты в картридере (CardReader.CARD_*).
 */
public interface CardStateListener {

	/**
	 * Called with the new position of the card.
	 */
	void onCardState(int cardState);
}
