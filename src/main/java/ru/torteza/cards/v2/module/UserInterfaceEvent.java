package ru.torteza.cards.v2.module;

/**
 * Steps of a card session that the screen shows to the customer.
 */
public enum UserInterfaceEvent {
	/** Insert the card */
	CARD_REQUIRE,
	/** A card was inserted and is being read */
	CARD_INSERT_TRY,
	/** One PIN try left */
	PIN_TRY_LEFT_1,
	/** Two PIN tries left */
	PIN_TRY_LEFT_2,
	/** Enter the PIN on the pinpad */
	PIN_REQUIRE,
	/** The request is on its way to the card processing centre */
	ONLINE_REQUEST,
	/** Take the card */
	TAKE_CARD,
	/** The card was kept on the host's order */
	CARD_CAPTURED_BY_HOST,
	/** The card was kept because the customer did not take it */
	CARD_CAPTURED_BY_TIMEOUT,
	/** The card should have been kept but could not */
	CARD_CAPTURE_FAIL,
	/** The card was taken back */
	CARD_RETURNED,
	/** The session is over */
	SESSION_CLOSED,
	/** The card cannot be read or is not accepted */
	CARD_WRONG
}
