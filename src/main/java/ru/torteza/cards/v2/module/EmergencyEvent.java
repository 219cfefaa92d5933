package ru.torteza.cards.v2.module;

/**
 * Problems of the card module that staff must hear about.
 */
public enum EmergencyEvent {
	/**
	 * Each constant reaches staff through EmergencyEventListener.onProblem with a message.
	 */
	CARD_CAPTURED,
	EPP_MASTER_KEY_ABSENT,
	EPP_SESSION_KEYS_UPDATE_FAILED
}
