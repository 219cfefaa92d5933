package ru.torteza.input.model.advanced.actions.cardmodule;

/**
 * The balance of a card, as "123.45 RUB".
 */
public class BalanceOperationResult implements OperationResult {

	private final String balance;

	public BalanceOperationResult(String balance) {
		this.balance = balance;
	}

	public String getBalance() {
		return balance;
	}

	@Override
	public String getText() {
		// The text to show is the balance string itself, with no formatting added.
		return balance;
	}

	@Override
	public String toString() {
		return "Balance{" + balance + "}";
	}
}
