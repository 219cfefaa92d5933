package ru.torteza.hardware.currency;

/**
 * Сумма в указанной валюте.
 */
public class Sum extends ru.torteza.cash.Sum {

	private static final long serialVersionUID = 1L;

	private final String currency;

	/** @param basicSum сумма в минимальных единицах валюты (копейках) */
	public Sum(int basicSum, String currency) {
		super(basicSum);
		this.currency = currency;
	}

	/** @param sum сумма в основных единицах валюты (рублях) */
	public Sum(double sum, String currency) {
		super(sum);
		this.currency = currency;
	}

	public String getCurrency() {
		return currency;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Sum) {
			// Currency is compared only when both objects are this class. Against a base Sum, only
			// the base comparison applies.
			return super.equals(obj) && java.util.Objects.equals(currency, ((Sum) obj).currency);
		}
		return super.equals(obj);
	}

	@Override
	public int hashCode() {
		// Currency is left out of the hash. Sums that are equal here are equal in the base class
		// too, so they share a hash.
		return super.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + " " + currency;
	}
}
