package ru.torteza.input.model.field.numeric;

import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Formatter;
import ru.torteza.input.model.field.text.Modificator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFormatter;

/**
 * A number typed in on a digital keyboard with at most unitCount digits before the decimal point
 * and decimalCount after it. The modificator changes the value before it is stored, the data
 * formatter gives the value stored in the data context.
 */
public class NumericField extends TextField {

	/**
	 * Defaults: 9 digits before the point and none after, so only whole numbers.
	 */
	private int unitCount = 9;
	private int decimalCount = 0;
	private Modificator modificator;
	private Formatter dataFormatter = new VoidFormatter();

	public NumericField() {
		setFilter(new DigitalFilter(false));
	}

	public int getUnitCount() {
		return unitCount;
	}

	public void setUnitCount(int unitCount) {
		this.unitCount = unitCount;
	}

	public int getDecimalCount() {
		return decimalCount;
	}

	public void setDecimalCount(int decimalCount) {
		this.decimalCount = decimalCount;
	}

	public Modificator getModificator() {
		return modificator;
	}

	public void setModificator(Modificator modificator) {
		this.modificator = modificator;
	}

	public Formatter getDataFormatter() {
		return dataFormatter;
	}

	public void setDataFormatter(Formatter dataFormatter) {
		this.dataFormatter = dataFormatter;
	}

	@Override
	public boolean canAppend(char ch) {
		String v = getValue() == null ? "" : getValue();
		if (isReadOnly()) {
			return false;
		}
		// Either separator counts. indexOf gives -1 when a separator is absent, so the result is
		// -1 only when both are absent.
		int point = Math.max(v.indexOf('.'), v.indexOf(','));
		if (ch == '.' || ch == ',') {
			// A point needs decimals allowed, no point yet and a digit before it, so "" and "12.3"
			// both refuse it.
			return decimalCount > 0 && point < 0 && !v.isEmpty();
		}
		if (!Character.isDigit(ch)) {
			return false;
		}
		if (point < 0) {
			// Example: with unitCount 3, "123" takes no fourth digit.
			return v.length() < unitCount;
		}
		// Counts the digits after the point: "12.3" has 1, so with decimalCount 2 one more digit
		// is allowed.
		return v.length() - point - 1 < decimalCount;
	}

	/** The value to store: modified, then formatted by the data formatter. */
	public String getDataValue() {
		String v = getValue();
		if (modificator != null) {
			v = modificator.modify(v);
		}
		// A null data formatter passes the modified value on unchanged.
		return dataFormatter == null ? v : dataFormatter.format(v);
	}

	@Override
	public boolean isValid() {
		String v = getValue();
		if (v == null || v.isEmpty()) {
			// An empty value passes only on a read-only field.
			return isReadOnly();
		}
		// Example: with unitCount 3 and decimalCount 2, "12", "12." and "12,50" pass, but "1234"
		// and "1.234" fail. A unitCount below 1 still allows one digit.
		if (!v.matches("\\d{1," + Math.max(1, unitCount) + "}([.,]\\d{0," + decimalCount + "})?")) {
			return false;
		}
		// The validator runs only after the format check has passed.
		return getValidator() == null || getValidator().isValid(v);
	}
}
