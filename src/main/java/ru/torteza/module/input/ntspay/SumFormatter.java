/*
 * Formats sums as text. When the default locale's country is RO it uses a fixed RON or € form, and
 * otherwise it uses Sum.toString; null gives an empty string.
 */
package ru.torteza.module.input.ntspay;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import ru.torteza.cash.Sum;

public class SumFormatter {
	public static String format(Sum sum) {
		if (sum == null) return "";

		if ("RO".equalsIgnoreCase(Locale.getDefault().getCountry())) {
			return format(sum.getBasicSum(), true) + " RON";
		}

		return sum.toString();
	}

	/**
	 * Unlike format, this always keeps two decimals.
	 */
	public static String formatEur(Sum sum) {
		if (sum == null) return "";

		if ("RO".equalsIgnoreCase(Locale.getDefault().getCountry())) {
			return format(sum.getBasicSum(), false) + " €";
		}

		return sum.toString();
	}

	public static String formatEur(Sum sum, boolean round) {
		if (sum == null) return "";

		if ("RO".equalsIgnoreCase(Locale.getDefault().getCountry())) {
			return format(sum.getBasicSum(), round) + " €";
		}

		return sum.toString();
	}

	/**
	 * The int is treated as hundredths and divided by 100. With round, whole amounts drop the
	 * decimals (1500 gives "15") and the others keep two (1550 gives "15.50"); without round, two
	 * are always kept ("15.00"). The separator is forced to '.' and grouping is off, so 123456
	 * gives "1234.56" under any locale.
	 */
	private static String format(int sum, boolean round) {
		DecimalFormat df = new DecimalFormat();
		if (round) {
			if (sum % 100 == 0) {
				df.setMaximumFractionDigits(0);
				df.setMinimumFractionDigits(0);
			} else {
				df.setMaximumFractionDigits(2);
				df.setMinimumFractionDigits(2);
			}
		} else {
			df.setMaximumFractionDigits(2);
			df.setMinimumFractionDigits(2);
		}

		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		df.setGroupingUsed(false);
		return df.format((double) sum / 100.0);
	}
}
