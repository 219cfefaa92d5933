package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Approved answer of the card processing centre to one operation. Built from the fields of the
 * answer: {@code auth}, {@code rrn}, {@code stan}, {@code merchant}, {@code terminal},
 * {@code currency} (ISO 4217 code), {@code fee} (acquirer fee in minor units), {@code amount.<AmountType>}
 * (additional amounts) and {@code data.<key>} (additional data).
 */
public class OperationResult implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String authIdentResponse;
	private final String rrn;
	private final String stan;
	private final String merchant;
	private final String terminal;
	private final Currency currency;
	private final Amount acquireFee;
	private final List<Amount> additionalAmounts;
	private final Map<String, String> additionalData;

	public OperationResult(Map<String, String> answer) {
		authIdentResponse = answer.get("auth");
		rrn = answer.get("rrn");
		stan = answer.get("stan");
		merchant = answer.get("merchant");
		terminal = answer.get("terminal");
		currency = Currency.valueOf(answer.get("currency"));
		// An absent fee gives null, but a fee field that is present and blank gives an Amount of
		// 0.
		acquireFee = answer.get("fee") == null ? null : new Amount(null, parseLong(answer.get("fee")), currency);
		List<Amount> amounts = new ArrayList<Amount>();
		// LinkedHashMap keeps the data keys in the order the answer map gives them.
		Map<String, String> data = new LinkedHashMap<String, String>();
		for (Map.Entry<String, String> e : answer.entrySet()) {
			if (e.getKey().startsWith("amount.")) {
				// substring(7) drops the "amount." prefix, and the rest of the key goes to
				// AmountType.valueOf unchanged.
				amounts.add(new Amount(AmountType.valueOf(e.getKey().substring(7)), parseLong(e.getValue()), currency));
			} else if (e.getKey().startsWith("data.")) {
				// substring(5) drops the "data." prefix; a key of just "data." is stored under the
				// empty key.
				data.put(e.getKey().substring(5), e.getValue());
			}
		}
		// Null rather than empty when there were none, so callers must check for null. What is
		// kept cannot be modified.
		additionalAmounts = amounts.isEmpty() ? null : Collections.unmodifiableList(amounts);
		additionalData = data.isEmpty() ? null : Collections.unmodifiableMap(data);
	}

	/**
	 * Null or blank gives 0, and surrounding spaces are trimmed: " 150 " gives 150.
	 */
	protected static long parseLong(String s) {
		return s == null || s.trim().isEmpty() ? 0L : Long.parseLong(s.trim());
	}

	/** Authorization code of the issuer (field 38) */
	public String getAuthIdentResponse() {
		return authIdentResponse;
	}

	/** Retrieval reference number (field 37) */
	public String getRrn() {
		return rrn;
	}

	/** System trace audit number (field 11) */
	public String getStan() {
		return stan;
	}

	public String getMerchant() {
		return merchant;
	}

	public String getTerminal() {
		return terminal;
	}

	public Currency getCurrency() {
		return currency;
	}

	/** Fee charged by the acquirer, or null */
	public Amount getAcquireFee() {
		return acquireFee;
	}

	/** Null when the host sent none */
	public List<Amount> getAdditionalAmounts() {
		return additionalAmounts;
	}

	/** Null when the host sent none */
	public Map<String, String> getAdditionalData() {
		return additionalData;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[auth=" + authIdentResponse + ", rrn=" + rrn + ", stan=" + stan
				+ ", merchant=" + merchant + ", terminal=" + terminal + ", currency=" + currency + ", fee=" + acquireFee
				+ ", amounts=" + additionalAmounts + ", data=" + additionalData + "]";
	}
}
