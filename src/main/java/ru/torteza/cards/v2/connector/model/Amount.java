package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;

/**
 * An amount in minor units (kopecks) with its kind and currency.
 */
public class Amount implements Serializable {
	private static final long serialVersionUID = 1L;

	private final AmountType amountType;
	private final long value;
	private final Currency currency;

	public Amount(AmountType amountType, long value, Currency currency) {
		this.amountType = amountType;
		this.value = value;
		this.currency = currency;
	}

	public AmountType getAmountType() {
		return amountType;
	}

	/** Value in minor units */
	public long getValue() {
		return value;
	}

	public Currency getCurrency() {
		return currency;
	}

	@Override
	public String toString() {
		return "Amount[" + amountType + " " + value + " " + currency + "]";
	}
}
