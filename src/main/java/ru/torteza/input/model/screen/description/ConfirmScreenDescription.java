package ru.torteza.input.model.screen.description;

/**
 * The screen that shows the entered data for confirmation.
 */
public class ConfirmScreenDescription extends ScreenDescription {

	public ConfirmScreenDescription() {
		// Default type "confirm"; the other constructor takes another screen type.
		super("confirm");
	}

	public ConfirmScreenDescription(String type) {
		super(type);
	}
}
