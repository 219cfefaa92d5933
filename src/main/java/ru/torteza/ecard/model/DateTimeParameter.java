package ru.torteza.ecard.model;

/**
 * A date of a transport card (e.g. the end of validity).
 */
public class DateTimeParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	private final int day;
	private final int month;
	private final int year;

	public DateTimeParameter(String type, String name, int day, int month, int year) {
		// No zero padding in the value: day 5, month 3 gives "5.3." followed by the year.
		super(type, name, day + "." + month + "." + year);
		this.day = day;
		this.month = month;
		this.year = year;
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}
}
