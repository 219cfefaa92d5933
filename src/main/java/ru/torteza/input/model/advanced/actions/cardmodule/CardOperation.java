package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * The operations of the bank card module a scenario can ask for.
 */
public enum CardOperation {
	/**
	 * This is passed to Environment.executeCardModuleTask together with the needReject flag.
	 */
	OPERATION_BALANCE, OPERATION_STATEMENT
}
