package ru.torteza.input.model.field.text;

import ru.torteza.input.model.field.numeric.Range;

/**
 * Accepts a number within the range set for the whole application by the input module (the
 * minimum and maximum sums of the current service); without a range any number passes.
 */
public class NumericExternalValidator implements Validator {

	/**
	 * Static and shared by every instance; volatile, so a range set by the input module is seen at
	 * once.
	 */
	private static volatile Range range;

	public static void setRange(Range r) {
		range = r;
	}

	public static Range getRange() {
		return range;
	}

	@Override
	public boolean isValid(String value) {
		Float f = NumericRangeValidator.parse(value);
		// A value that isn't a number fails even without a range.
		if (f == null) {
			return false;
		}
		Range r = range;
		return r == null || r.contains(f);
	}
}
