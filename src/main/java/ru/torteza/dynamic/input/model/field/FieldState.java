package ru.torteza.dynamic.input.model.field;

/**
 * The state of a field: whether the customer may change it.
 */
public class FieldState {

	private boolean readonly;

	/**
	 * Not readonly by default, so the customer may edit the field.
	 */
	public FieldState() {
	}

	public FieldState(boolean readonly) {
		this.readonly = readonly;
	}

	public boolean isReadonly() {
		return readonly;
	}
}
