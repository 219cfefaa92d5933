package ru.torteza.module.input.admin.panels;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

import org.apache.commons.lang3.time.DateUtils;

/**
 * Touch spinner that picks a day; starts at today. The day is a whole day: the picker of a
 * period's first day gives its start, the picker of the last day its last millisecond.
 */
public class DatePicker extends TouchSpinner {

	private static final long serialVersionUID = 1L;

	/** true - the picked day ends a period */
	private final boolean end;

	public DatePicker() {
		this(false);
	}

	/** @param end true - the picker of a period's last day */
	public DatePicker(boolean end) {
		// No minimum or maximum; the arrows step one day.
		super(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH));
		setEditor(new JSpinner.DateEditor(this, "dd.MM.yyyy"));
		this.end = end;
	}

	/** @return the start of the picked day, or its last millisecond for the last day of a period */
	public Date getDate() {
		// The model starts at the current moment, so the time of day is dropped.
		Date day = DateUtils.truncate((Date) getValue(), Calendar.DAY_OF_MONTH);
		// For an end picker, 00:00:00.000 of the day becomes 23:59:59.999 of the same day.
		return end ? DateUtils.addMilliseconds(DateUtils.addDays(day, 1), -1) : day;
	}
}
