package ru.torteza.ecard.model;

/**
 * One line of a compound parameter.
 */
public class SubParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	/**
	 * TransportModule fills only the name, with one ticket line, under the type "Line" and with a
	 * null value.
	 */
	public SubParameter(String type, String name, String value) {
		super(type, name, value);
	}
}
