package ru.torteza.input.model.screen.description;

/**
 * The screen on which the customer puts in the money.
 */
public class SumScreenDescription extends ScreenDescription {

	public SumScreenDescription() {
		// Default type "sum"; the other constructor takes another screen type.
		super("sum");
	}

	public SumScreenDescription(String type) {
		super(type);
	}
}
