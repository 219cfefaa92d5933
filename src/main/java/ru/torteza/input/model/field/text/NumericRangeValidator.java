package ru.torteza.input.model.field.text;

import java.util.List;

import ru.torteza.input.model.field.numeric.Range;

/**
 * Accepts a number (a point or a comma as the decimal separator) that lies in one of the ranges.
 */
public class NumericRangeValidator implements Validator {

	private final List<Range> ranges;

	public NumericRangeValidator(List<Range> ranges) {
		this.ranges = ranges;
	}

	public List<Range> getRanges() {
		return ranges;
	}

	@Override
	public boolean isValid(String value) {
		Float f = parse(value);
		if (f == null) {
			return false;
		}
		// No ranges means any number passes; a value that isn't a number has already failed.
		if (ranges == null || ranges.isEmpty()) {
			return true;
		}
		for (Range r : ranges) {
			if (r.contains(f)) {
				return true;
			}
		}
		return false;
	}

	static Float parse(String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		try {
			// Example: " 12,5 " becomes 12.5. Float.valueOf also reads forms such as "1e3".
			return Float.valueOf(value.trim().replace(',', '.'));
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
