package ru.torteza.cards.v2.module;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.OperationDepositResult;

/**
 * Operations with the card processing centre that need no card in the reader.
 */
public interface BankModule {

	/**
	 * Cash to a card or account named by the payment data (field {@code id1} or {@code account},
	 * asked with the form {@code bankAccount} when absent): the account is asked of the host, the
	 * cash through onCashRequire, then the deposit is sent.
	 */
	void deposit(Map<String, String> data, BankModuleResultListener<OperationDepositResult> listener);
}
