package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.connector.model.OperationStatementResult;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;

/**
 * One card session: a customer's card is asked for, read and kept in the reader until the session
 * is closed. Operations return at once; their outcome comes to the given listener from the
 * session's own thread, one operation at a time.
 */
public interface CardModule {

	/** Operations without a card, or null when the host does not offer them */
	BankModule getBankModule();

	/** Reads the card (asking for it if none is in) */
	void getCardData(CardModuleCardDataListener listener);

	/** Waits for a card to be inserted, without reading it */
	void waitCard(CardModuleCardWaitListener listener);

	/** Balance inquiry (card and PIN) */
	void balance(CardModuleResultListener<OperationBalanceResult> listener);

	/** Mini statement (card and PIN) */
	void statement(CardModuleResultListener<OperationStatementResult> listener);

	/** Payment by card of the given operation */
	void purchase(FinanceOperation operation, CardModuleResultListener<OperationPurchaseResult> listener);

	/**
	 * Cash to the card: the account is asked of the host, then the screen is asked for the cash
	 * (onCashRequire), then the deposit is sent.
	 */
	void deposit(CardModuleResultListener<OperationDepositResult> listener);

	/** Card to card transfer to the card named in the data, amount asked through onCashRequire */
	void transfer(OperationData data, CardModuleResultListener<OperationTransferResult> listener);

	/**
	 * Cancels the operation in progress; it ends with ERROR_USER_CANCEL.
	 *
	 * @throws IllegalStateException when no operation is in progress
	 */
	void cancelOperation();

	/**
	 * Ends the session: the card is given back and SESSION_CLOSED is sent.
	 *
	 * @param commit true when the last approved operation is done with; false leaves it to be
	 *            reversed
	 */
	void closeSession(boolean commit);

	/** Closes the business day at the host; blocks until the host answers */
	void closeBusinessDay() throws Exception;
}
