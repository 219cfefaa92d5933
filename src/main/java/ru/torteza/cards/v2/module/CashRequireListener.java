package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.connector.model.FinanceOperation;

/**
 * Answer to {@link UserInterfaceEventListener#onCashRequire}: the operation with the cash taken,
 * or a cancel.
 */
public interface CashRequireListener {
	/**
	 * The session waits with no time limit until this or onCancel is called.
	 */
	void onResult(FinanceOperation operation);

	void onCancel();
}
