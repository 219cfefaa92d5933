/*
 * Integer event codes for the card payment flow: codes 1 to 3 are cancel or error outcomes, and
 * codes 4 to 9 are prompts such as card insertion, PIN entry, the online request and taking the
 * card back.
 */
package ru.torteza.app.html.connector.card;

public class CMEvent {
	public static final int CANCEL_BY_USER = 1;
	public static final int ERROR_ASK_CASH = 2;
	public static final int ERROR_EXIT = 3;
	
	public static final int CARD_REQUIRE = 4;
	public static final int PIN_TRY_LEFT_1 = 5;
	public static final int PIN_TRY_LEFT_2 = 6;
	public static final int PIN_REQUIRE = 7;
	public static final int ONLINE_REQUEST = 8;
	public static final int TAKE_CARD = 9;
}
