package ru.torteza.cards.v2.model;

/**
 * Why a card operation failed.
 */
public enum CardModuleError {
	/** The issuer declined the PIN; the operation may be run again in the same session */
	ERROR_WRONG_PIN,
	/** The customer cancelled (a button on the screen or the pinpad) */
	ERROR_USER_CANCEL,
	/** No card was inserted in time */
	ERROR_NO_CARD_TIMEOUT,
	/** The card reader failed or is absent */
	ERROR_CARD_READER,
	/** The card cannot be read or is refused by the PAN filter */
	ERROR_CARD_WRONG,
	/** The card processing centre declined the operation or could not be reached */
	ERROR_HOST,
	/** Any other failure of the module */
	ERROR_MODULE
}
