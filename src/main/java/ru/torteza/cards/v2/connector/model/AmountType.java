package ru.torteza.cards.v2.connector.model;

/**
 * Kind of an additional amount in a host answer.
 */
public enum AmountType {
	/** Overdraft (credit limit) still available above the own balance */
	ExceedLimit,
	/** Available balance of the current account */
	CurrentAccountAvailableBalance
}
