package ru.torteza.dynamic.input.model.field.impl;

import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.CommonField;
import ru.torteza.dynamic.input.model.field.FieldType;

/**
 * A numeric field with optional limits; a field marked as sum purchase holds the sum to pay.
 */
public class NumericField extends CommonField {

	/**
	 * A null min or max means no limit on that side. The serializer then leaves the key out, and a
	 * missing key reads back as null.
	 */
	private Double min;
	private Double max;
	/**
	 * Always written to JSON, false when never set.
	 */
	private boolean sumPurchase;

	public NumericField(String code, String title) throws WrongArgumentException {
		super(code, title);
	}

	@Override
	public FieldType getType() {
		return FieldType.NUMERIC;
	}

	public Double getMin() {
		return min;
	}

	public void setMin(Double min) {
		this.min = min;
	}

	public Double getMax() {
		return max;
	}

	public void setMax(Double max) {
		this.max = max;
	}

	public boolean isSumPurchase() {
		return sumPurchase;
	}

	public void setSumPurchase(boolean sumPurchase) {
		this.sumPurchase = sumPurchase;
	}
}
