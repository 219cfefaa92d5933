package ru.torteza.module.input.admin.panels;

import java.util.Calendar;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * Touch spinner that picks a day; starts at today.
 */
public class DatePicker extends TouchSpinner {

	private static final long serialVersionUID = 1L;

	public DatePicker() {
		super(new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH));
		setEditor(new JSpinner.DateEditor(this, "dd.MM.yyyy"));
	}

	/** @return the picked day */
	public Date getDate() {
		return (Date) getValue();
	}
}
