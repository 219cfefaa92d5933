package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;

/**
 * Outcome of reading a card.
 */
public interface CardModuleCardDataListener {
	/**
	 * onError reports a failed read, and onCardData a successful one.
	 */
	void onError(CardModuleError error, String message);

	void onCardData(CardData cardData);
}
