package ru.torteza.ecard;

import ru.torteza.ecard.model.Detail;

/**
 * What the transport module asks of the terminal. Events: 1 present the card, 2 confirm the card
 * shown, 3 choose the amount, 5 present the card again to write the payment on it.
 */
public interface TPOListener {

	/**
	 * Replies come back through answerListener: Cancel, Enter to confirm the card, or onPayment
	 * with the chosen sum.
	 */
	void onEvent(int event, Detail detail, AnswerListener answerListener);

	void onError(long code, String message);

	/** The payment is written on the card */
	void onResult(Detail detail);
}
