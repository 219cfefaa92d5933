package ru.torteza.input.model;

import java.io.Serializable;

/**
 * A sum kept as an integer count of minor units with its number of fraction digits, e.g. 12345
 * with 2 fraction digits is 123.45.
 */
public class TransactionSum implements Serializable {

	private static final long serialVersionUID = 1L;

	private long sum;
	private int fractionDigits;

	public TransactionSum(long sum, int fractionDigits) {
		this.sum = sum;
		this.fractionDigits = fractionDigits;
	}

	/** A sum in main units, kept with two fraction digits (12.5 becomes 1250). */
	public TransactionSum(float sum) {
		// The float is widened to double before scaling and Math.round takes the nearest long. For
		// example, 0.125 gives 13, since ties go toward positive infinity.
		this(Math.round(sum * 100d), 2);
	}

	public long getSum() {
		return sum;
	}

	public int getFractionDigits() {
		return fractionDigits;
	}

	@Override
	public String toString() {
		return "TransactionSum{sum=" + sum + ", fractionDigits=" + fractionDigits + "}";
	}
}
