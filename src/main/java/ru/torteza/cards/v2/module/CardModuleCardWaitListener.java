package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.model.CardModuleError;

/**
 * Outcome of waiting for a card: it was inserted, or the wait failed or was cancelled.
 */
public interface CardModuleCardWaitListener {
	/**
	 * onError reports a failed or cancelled wait, and onCard an inserted card.
	 */
	void onError(CardModuleError error, String message);

	void onCard();
}
