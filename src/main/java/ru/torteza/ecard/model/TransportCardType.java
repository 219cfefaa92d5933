package ru.torteza.ecard.model;

import java.io.Serializable;

/**
 * Kind of transport card: its full name and code.
 */
public class TransportCardType implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String fullStringValue;
	private final String codeStringValue;

	/**
	 * The code is null when the centre sends a type without type-code; toString then shows
	 * "(null)".
	 */
	public TransportCardType(String fullStringValue, String codeStringValue) {
		this.fullStringValue = fullStringValue;
		this.codeStringValue = codeStringValue;
	}

	public String getFullStringValue() {
		return fullStringValue;
	}

	public String getCodeStringValue() {
		return codeStringValue;
	}

	@Override
	public String toString() {
		return fullStringValue + " (" + codeStringValue + ")";
	}
}
