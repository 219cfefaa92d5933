package ru.torteza.hardware.device.print.kkm;

import java.util.Date;

/**
 * Запрос отчета фискальной памяти за период.
 */
public class ReportByDate {

	private final Date start;
	private final Date end;
	private final boolean detailed;
	private final String password;

	public ReportByDate(Date start, Date end, boolean detailed, String password) {
		// Both ends of the period are required. The password may be null.
		if (start == null || end == null) {
			throw new IllegalArgumentException("Не задан период отчета");
		}
		this.start = start;
		this.end = end;
		this.detailed = detailed;
		this.password = password;
	}

	public Date getStart() {
		return start;
	}

	public Date getEnd() {
		return end;
	}

	public boolean isDetailed() {
		return detailed;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return "ReportByDate[start=" + start + ", end=" + end + ", detailed=" + detailed + "]";
	}
}
