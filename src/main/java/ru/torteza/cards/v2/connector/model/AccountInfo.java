package ru.torteza.cards.v2.connector.model;

import java.io.Serializable;

/**
 * The account behind a card as the card processing centre reports it.
 */
public class AccountInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Account type with its ISO 8583 processing code (positions 3-4 of field 3) */
	public enum Type {
		Default("00"), Savings("10"), Checking("20"), Credit("30");

		private final String stringCode;

		Type(String stringCode) {
			this.stringCode = stringCode;
		}

		public String getStringCode() {
			return stringCode;
		}

		/** Type by its name or its two-digit code; Default when unknown */
		public static Type of(String s) {
			for (Type t : values()) {
				if (t.name().equalsIgnoreCase(s) || t.stringCode.equals(s)) {
					return t;
				}
			}
			return Default;
		}
	}

	private final String number;
	private final Currency currency;
	private final Type type;

	public AccountInfo(String number, Currency currency, Type type) {
		this.number = number;
		this.currency = currency;
		this.type = type == null ? Type.Default : type;
	}

	public String getNumber() {
		return number;
	}

	public Currency getCurrency() {
		return currency;
	}

	public Type getType() {
		return type;
	}

	@Override
	public String toString() {
		return "AccountInfo[number=" + number + ", currency=" + currency + ", type=" + type + "]";
	}
}
