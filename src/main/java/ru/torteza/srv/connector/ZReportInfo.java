package ru.torteza.srv.connector;

import java.io.Serializable;
import java.util.Date;

/**
 * Сведения о снятом Z-отчёте: заводской номер ККМ, номер отчёта, дата и текст.
 */
public class ZReportInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * JsonCodec uses these field names as JSON keys, so renaming a field changes the data
	 * exchanged.
	 */
	private String serial;
	private int number;
	private Date date;
	private String text;

	/**
	 * JsonCodec creates instances through this constructor and then sets the fields present in the
	 * JSON.
	 */
	public ZReportInfo() {
	}

	public ZReportInfo(String serial, int number, Date date, String text) {
		this.serial = serial;
		this.number = number;
		this.date = date;
		this.text = text;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return "ZReportInfo[serial=" + serial + ", number=" + number + ", date=" + date + ", text=" + text + "]";
	}
}
