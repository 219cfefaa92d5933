package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

/**
 * A money operation to run on a card: the amount in minor units (commission included), the
 * commission part of it, and the payment data, currency, MCC and merchant for the host.
 */
public class FinanceOperation implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> data;
	/**
	 * Minor units with the fee included: amount 10500 and fee 500 leave 10000 for the payment
	 * itself.
	 */
	private final int amount;
	private final int fee;
	private final Currency currency;
	private final String mcc;
	private final String merchantId;

	/**
	 * Only the amounts are set: no payment data, the terminal's currency, and no MCC or merchant.
	 */
	public FinanceOperation(int amount, int fee) {
		this(null, amount, fee, null, null, null);
	}

	/**
	 * @param currency null for the terminal's currency
	 */
	public FinanceOperation(Map<String, String> data, int amount, int fee, Currency currency, String mcc,
			String merchantId) {
		// A null map becomes an empty map, so getData never returns null; a given map is kept as
		// is, not copied.
		this.data = data == null ? Collections.<String, String>emptyMap() : data;
		this.amount = amount;
		this.fee = fee;
		this.currency = currency;
		this.mcc = mcc;
		this.merchantId = merchantId;
	}

	public Map<String, String> getData() {
		return data;
	}

	public int getAmount() {
		return amount;
	}

	public int getFee() {
		return fee;
	}

	public Currency getCurrency() {
		return currency;
	}

	public String getMcc() {
		return mcc;
	}

	public String getMerchantId() {
		return merchantId;
	}

	@Override
	public String toString() {
		return "FinanceOperation[amount=" + amount + ", fee=" + fee + ", currency=" + currency + ", mcc=" + mcc
				+ ", merchant=" + merchantId + "]";
	}
}
