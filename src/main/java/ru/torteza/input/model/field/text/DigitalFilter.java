package ru.torteza.input.model.field.text;

/**
 * Lets digits through, and one decimal point (or comma) when the point is allowed.
 */
public class DigitalFilter implements Filter {

	private final boolean allowPoint;

	public DigitalFilter(boolean allowPoint) {
		this.allowPoint = allowPoint;
	}

	@Override
	public boolean isAllowed(char ch, int pos) {
		if (Character.isDigit(ch)) {
			return true;
		}
		// A point is never allowed at position 0, so a value can't start with one.
		return allowPoint && pos > 0 && (ch == '.' || ch == ',');
	}

	public boolean isAllowPoint() {
		return allowPoint;
	}
}
