package ru.torteza.ecard.model;

/**
 * A money value of a transport card in roubles, e.g. MinAmount, MaxAmount, StepAmount, Balance.
 */
public class AmountParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	/**
	 * The value is kept as given; only Balance is turned from minor units into roubles before it
	 * gets here.
	 */
	public AmountParameter(String type, String name, String value) {
		super(type, name, value);
	}
}
