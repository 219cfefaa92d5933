package ru.torteza.cards.v2.module;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;

/**
 * What a card session asks of the screen. Where a callback is passed, the session waits until the
 * screen runs it (or answers the given listener).
 */
public interface UserInterfaceEventListener {

	/**
	 * The session stays waiting until the screen runs a callback it was given.
	 */
	void onEvent(UserInterfaceEvent event, Runnable callback);

	/** Choose one of the items; the chosen value goes to the listener */
	void onSelectItem(String title, Map<String, Object> items, SelectItemListener listener);

	/** The PIN as entered so far, masked (one '*' per digit) */
	void onPinEdit(String pin);

	/** Fill the form of the card scenario with the given id */
	void onInputForm(String screenId, Map<String, String> initData, InputFormListener listener);

	/** The session needs the amount of cash (deposit/transfer) before it can go on */
	void onCashRequire(boolean isEmitent, AccountInfo accountInfo, CashRequireListener listener);

	/** Show the balance; the session goes on when the callback runs */
	void onBalance(OperationBalanceResult result, CardInfo cardInfo, Runnable callback);

	/** Ask a question or warn; the answer goes to the listener */
	void onDialog(String dialog, String message, Map<String, Object> args, DialogListener listener);
}
