package ru.torteza.cash;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Денежная сумма в основной валюте системы. Хранится в копейках (минимальных единицах), поэтому
 * сложение и вычитание точны. Целое число - это копейки ({@link #Sum(int)}, {@link #getBasicSum()}),
 * дробное - рубли ({@link #Sum(double)}, {@link #getSum()}).
 */
public class Sum implements Serializable, Comparable<Sum> {

	private static final long serialVersionUID = 1L;

	/** число минимальных единиц (копеек) в основной единице (рубле) */
	private static final int FRACTION = 100;

	/** сумма в копейках */
	private final long value;

	/** Пустая (нулевая) сумма */
	public Sum() {
		this.value = 0;
	}

	/**
	 * @param basicSum сумма в минимальных единицах (копейках)
	 */
	public Sum(int basicSum) {
		// The int is kopecks: new Sum(150) is 1.50.
		this.value = basicSum;
	}

	/**
	 * @param sum сумма в основных единицах (рублях), дробная часть округляется до копеек
	 */
	public Sum(double sum) {
		// по десятичной записи числа: 1.005 -> 1.01 (sum * 100 в double дало бы 100.4999...)
		this.value = Double.isFinite(sum)
				? BigDecimal.valueOf(sum).setScale(2, RoundingMode.HALF_UP).unscaledValue().longValue()
				: Math.round(sum * FRACTION);
	}

	/** Копия суммы; null даёт пустую сумму */
	public Sum(Sum sum) {
		this.value = sum == null ? 0 : sum.value;
	}

	/**
	 * The flag is ignored; it only keeps this constructor apart from Sum(int) and Sum(double) in
	 * overload choice.
	 */
	private Sum(long minor, boolean raw) {
		this.value = minor;
	}

	private static Sum minor(long minor) {
		return new Sum(minor, true);
	}

	private static long of(Sum sum) {
		return sum == null ? 0 : sum.value;
	}

	/** @return сумма в основных единицах с копейками */
	public double getSum() {
		return value / (double) FRACTION;
	}

	/** @return сумма в минимальных единицах (копейках) */
	public int getBasicSum() {
		// Sums outside the int range (above 21,474,836.47) wrap; getMinorSum keeps the full value.
		return (int) value;
	}

	/** @return сумма в основных единицах */
	public double doubleValue() {
		return getSum();
	}

	/** @return сумма в копейках */
	public long getMinorSum() {
		return value;
	}

	public Sum add(Sum sum) {
		return minor(value + of(sum));
	}

	public Sum sub(Sum sum) {
		return minor(value - of(sum));
	}

	public Sum mul(int count) {
		return minor(value * count);
	}

	/** Умножение на коэффициент; результат округляется до копеек (половина - вверх) */
	public Sum mul(double factor) {
		if (!Double.isFinite(factor)) {
			// NaN and infinities cannot go to BigDecimal; Math.round gives 0 for NaN and the long
			// limits for infinities.
			return minor(Math.round(value * factor));
		}
		// valueOf uses the decimal form of the factor: 1050 kopecks times 0.015 is 15.75, rounded
		// to 16.
		return minor(BigDecimal.valueOf(value).multiply(BigDecimal.valueOf(factor))
				.setScale(0, RoundingMode.HALF_UP).longValue());
	}

	/** Деление на курс; результат округляется до копеек */
	public Sum div(double rate) {
		if (!Double.isFinite(rate) || rate == 0) {
			return minor(Math.round(value / rate));
		}
		// 10000 kopecks divided by 3 is 3333.33, rounded to 3333.
		return minor(BigDecimal.valueOf(value).divide(BigDecimal.valueOf(rate), 0, RoundingMode.HALF_UP).longValue());
	}

	/** Остаток от деления этой суммы на sum */
	public Sum divRest(Sum sum) {
		// A null or zero sum throws ArithmeticException; the remainder keeps the sign of this sum.
		return minor(value % of(sum));
	}

	/** @return true для нулевой суммы */
	public boolean isEmpty() {
		return value == 0;
	}

	/** null считается пустой суммой */
	@Override
	public int compareTo(Sum sum) {
		return Long.compare(value, of(sum));
	}

	@Override
	public boolean equals(Object obj) {
		// Unlike compareTo, null is never equal to an empty sum.
		return obj instanceof Sum && ((Sum) obj).value == value;
	}

	@Override
	public int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public String toString() {
		// 12345 prints as 123.45 and -5 as -0.05.
		return BigDecimal.valueOf(value, 2).toPlainString();
	}
}
