package ru.torteza.ecard;

/**
 * The terminal's answers to the transport module.
 */
public interface AnswerListener {

	/** A button: "Enter" goes on, "Cancel" ends the card operation */
	void onAction(String action);

	/** The cash is taken: write the given sum (minor units) on the card */
	void onPayment(int sum);
}
