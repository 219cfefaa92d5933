package ru.torteza.ecard.model;

import java.io.Serializable;

/**
 * Details of a transport card operation: the card number and what is shown of the card.
 */
public class Detail implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String cardNumber;
	private final Display display;

	/**
	 * Both are kept as given; TransportModule passes the card read from the reader and a Display
	 * it built.
	 */
	public Detail(String cardNumber, Display display) {
		this.cardNumber = cardNumber;
		this.display = display;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public Display getDisplay() {
		return display;
	}

	@Override
	public String toString() {
		return "Detail[card=" + cardNumber + ", " + display + "]";
	}
}
