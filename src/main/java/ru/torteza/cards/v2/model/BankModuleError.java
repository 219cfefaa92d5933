package ru.torteza.cards.v2.model;

/**
 * Why an operation of the bank module (without a card) failed.
 */
public enum BankModuleError {
	/** The customer cancelled */
	ERROR_USER_CANCEL,
	/** The card processing centre declined the operation or could not be reached */
	ERROR_HOST,
	/** Any other failure of the module */
	ERROR_MODULE
}
