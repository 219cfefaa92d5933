package ru.torteza.cards.v2.module;

import ru.torteza.cards.v2.model.BankModuleError;

/**
 * Outcome of an operation of the bank module.
 */
public interface BankModuleResultListener<T> {
	/**
	 * onError reports a failed operation, and onResult an approved one.
	 */
	void onError(BankModuleError error, String message);

	void onResult(T result, CardInfo cardInfo);
}
