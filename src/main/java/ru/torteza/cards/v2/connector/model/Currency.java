package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;

/**
 * Currency of an amount or an account: ISO 4217 numeric (digit) and letter (alpha) codes, for
 * example 643 / RUB.
 */
public class Currency implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String digitCode;
	private final String alphaCode;

	public Currency(String digitCode, String alphaCode) {
		this.digitCode = digitCode;
		this.alphaCode = alphaCode;
	}

	/**
	 * Currency by its ISO 4217 numeric or letter code ("643" or "RUB"); null when the code is null
	 * or unknown.
	 */
	public static Currency valueOf(String code) {
		if (code == null || code.trim().isEmpty()) {
			return null;
		}
		String c = code.trim();
		for (java.util.Currency jc : java.util.Currency.getAvailableCurrencies()) {
			String digits = String.format("%03d", jc.getNumericCode());
			if (jc.getCurrencyCode().equalsIgnoreCase(c) || digits.equals(c)) {
				return new Currency(digits, jc.getCurrencyCode());
			}
		}
		return null;
	}

	public String getDigitCode() {
		return digitCode;
	}

	public String getAlphaCode() {
		return alphaCode;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof Currency && String.valueOf(digitCode).equals(String.valueOf(((Currency) o).digitCode));
	}

	@Override
	public int hashCode() {
		return String.valueOf(digitCode).hashCode();
	}

	/** The digit code, as the message keys Module.card.currency.code.&lt;code&gt; use it */
	@Override
	public String toString() {
		return digitCode;
	}
}
