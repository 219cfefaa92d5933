package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * Gets the end of a card module operation.
 */
public interface CardModuleRequestListener {

	/**
	 * Called on success. onError covers both failures and cancels by the customer.
	 */
	void onResult(CardModuleResponseData data);

	/** The operation failed (the exception may be null when the customer cancelled it). */
	void onError(Exception ex);
}
