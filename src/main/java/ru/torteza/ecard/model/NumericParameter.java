package ru.torteza.ecard.model;

/**
 * A number of a transport card, e.g. Series, Systematic (the card number).
 */
public class NumericParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	/**
	 * The value stays a string, so series and numbers keep any leading zeros.
	 */
	public NumericParameter(String type, String name, String value) {
		super(type, name, value);
	}
}
