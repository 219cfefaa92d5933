package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * The result of a card module operation as text to show.
 */
public interface OperationResult {

	/**
	 * BalanceOperationResult returns its balance string here.
	 */
	String getText();
}
