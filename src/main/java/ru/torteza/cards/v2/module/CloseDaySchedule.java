package ru.torteza.cards.v2.module;

import java.util.EnumMap;
import java.util.Map;

/**
 * When the card module closes the business day: at most one time per day of the week.
 */
public class CloseDaySchedule {

	/** Days of the week by their English short names, as cron4j and "EE" dates write them */
	public enum Day {
		/**
		 * This order sets the EnumMap order, Monday first.
		 */
		MON, TUE, WED, THU, FRI, SAT, SUN
	}

	/** Time of day */
	public static class Time {
		private final int hour;
		private final int minute;

		public Time(int hour, int minute) {
			// Hour 0-23, minute 0-59.
			if (hour < 0 || hour > 23 || minute < 0 || minute > 59) {
				throw new IllegalArgumentException("Wrong time " + hour + ":" + minute);
			}
			this.hour = hour;
			this.minute = minute;
		}

		/** Parses "HH:mm" */
		public static Time parse(String s) {
			// "9" reads as 09:00 and "9:5" as 09:05. A non-number throws NumberFormatException;
			// parts after the second are ignored.
			String[] p = s.trim().split(":");
			return new Time(Integer.parseInt(p[0].trim()), p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
		}

		public int getHour() {
			return hour;
		}

		public int getMinute() {
			return minute;
		}

		@Override
		public String toString() {
			return String.format("%02d:%02d", hour, minute);
		}
	}

	private final Map<Day, Time> times = new EnumMap<Day, Time>(Day.class);

	public void setTime(Day day, Time time) {
		// Null clears that day.
		if (time == null) {
			times.remove(day);
		} else {
			times.put(day, time);
		}
	}

	/** Null when the day is not closed on that day of the week */
	public Time getTime(Day day) {
		return times.get(day);
	}

	public boolean isEmpty() {
		return times.isEmpty();
	}

	@Override
	public String toString() {
		return "CloseDaySchedule" + times;
	}
}
