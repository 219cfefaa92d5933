package ru.torteza.hardware.utils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

/**
 * Форматирование сумм для экранов и чеков: точка как разделитель, без группировки разрядов.
 */
public class SumFormatter {

	private SumFormatter() {
	}

	/**
	 * Сумма в копейках, два знака после точки: 1550 - "15.50", 1500 - "15.00".
	 */
	public static String format(long minorSum) {
		return create(2).format(minorSum / 100.0);
	}

	/**
	 * Сумма в рублях, два знака после точки: 15.5 - "15.50".
	 */
	public static String format(double sum) {
		return create(2).format(sum);
	}

	/**
	 * Сумма в копейках, целая сумма без дробной части: 1500 - "15", 1550 - "15.50".
	 */
	public static String formatRound(long minorSum) {
		// A whole-ruble sum drops the fraction: 1500 % 100 == 0 gives "15", while 1550 gives
		// "15.50". A negative sum such as -1500 also counts as whole.
		return create(minorSum % 100 == 0 ? 0 : 2).format(minorSum / 100.0);
	}

	/**
	 * A new DecimalFormat is built on every call because DecimalFormat is not thread-safe and
	 * these static methods share no state.
	 */
	private static DecimalFormat create(int fraction) {
		DecimalFormat df = new DecimalFormat();
		df.setMinimumFractionDigits(fraction);
		df.setMaximumFractionDigits(fraction);
		df.setGroupingUsed(false);
		// The separator is set explicitly so the default locale, for example a comma in Russian,
		// does not change the output.
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		dfs.setMinusSign('-');
		df.setDecimalFormatSymbols(dfs);
		return df;
	}
}
