package ru.torteza.system.util;

import java.util.Calendar;

/**
 * Расчёт интервалов времени.
 */
public class TimeUtil {

	private TimeUtil() {
	}

	/**
	 * @return миллисекунды до ближайшей полуночи
	 */
	public static long untilMidnight() {
		return until(0);
	}

	/**
	 * @param hour час суток (0-23)
	 * @return миллисекунды до ближайшего начала этого часа (если он уже наступил сегодня -
	 * до завтрашнего)
	 */
	public static long until(int hour) {
		Calendar now = Calendar.getInstance();
		Calendar next = (Calendar) now.clone();
		next.set(Calendar.HOUR_OF_DAY, hour);
		next.set(Calendar.MINUTE, 0);
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		// Equal counts as passed, so the result is always above 0 and at most one day; at 22:30
		// until(0) gives 5400000.
		if (!next.after(now)) {
			// Adding to the day rolls over month and year ends; the wall-clock hour is kept across
			// daylight-saving changes.
			next.add(Calendar.DAY_OF_MONTH, 1);
		}
		return next.getTimeInMillis() - now.getTimeInMillis();
	}
}
