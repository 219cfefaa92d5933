package ru.torteza.input.model.field.checkbox;

import ru.torteza.input.model.field.IdentityField;

/**
 * A box the customer ticks (an agreement); the value is "1" when ticked, "0" otherwise, and the
 * text is shown next to the box.
 */
public class CheckBoxField extends IdentityField {

	public static final String CHECKED = "1";
	public static final String UNCHECKED = "0";

	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isChecked() {
		// A null value counts as unticked.
		return CHECKED.equals(getValue());
	}

	public void setChecked(boolean checked) {
		setValue(checked ? CHECKED : UNCHECKED);
	}

	@Override
	public boolean isValid() {
		// Valid does not mean ticked: "0" and an unset (null) value also pass.
		return CHECKED.equals(getValue()) || UNCHECKED.equals(getValue()) || getValue() == null;
	}
}
