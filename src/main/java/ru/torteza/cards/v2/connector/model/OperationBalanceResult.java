package ru.torteza.cards.v2.connector.model;

import java.util.Map;

/**
 * Answer to a balance inquiry: the own balance of the account in minor units (field {@code balance}).
 */
public class OperationBalanceResult extends OperationResult {
	private static final long serialVersionUID = 1L;

	private final long balance;

	public OperationBalanceResult(Map<String, String> answer) {
		super(answer);
		// A missing or blank balance reads as 0; other text that is not a whole number throws
		// NumberFormatException.
		balance = parseLong(answer.get("balance"));
	}

	/** Own balance in minor units */
	public long getBalance() {
		return balance;
	}

	@Override
	public String toString() {
		return super.toString() + "[balance=" + balance + "]";
	}
}
