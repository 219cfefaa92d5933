package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.model.CardModuleError;

/**
 * Outcome of a card operation. onCardData comes first, once the card is read; then exactly one of
 * onResult or onError. The card info of onError may be null when no card was read.
 */
public interface CardModuleResultListener<T> {
	void onError(CardModuleError error, String message, CardInfo cardInfo);

	/**
	 * Called on the session thread before the PIN is asked; a throw here is logged and the
	 * operation goes on.
	 */
	void onCardData(CardData cardData);

	void onResult(T result, CardInfo cardInfo);
}
