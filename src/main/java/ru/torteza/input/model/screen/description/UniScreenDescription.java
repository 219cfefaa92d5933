package ru.torteza.input.model.screen.description;

/**
 * A generic input screen with any fields.
 */
public class UniScreenDescription extends ScreenDescription {

	public UniScreenDescription() {
		// Default type "uni"; the other constructor takes another screen type.
		super("uni");
	}

	public UniScreenDescription(String type) {
		super(type);
	}
}
