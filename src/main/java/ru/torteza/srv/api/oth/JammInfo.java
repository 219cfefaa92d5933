package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

/**
 * Сведения о зажевывании купюры.
 */
public class JammInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private short deviceClass;
	/**
	 * Stamped at object creation, and nothing updates it later.
	 */
	private Date date = new Date();
	private String text;

	/**
	 * Leaves deviceClass zero and text null.
	 */
	public JammInfo() {
	}

	public JammInfo(short deviceClass, String text) {
		this.deviceClass = deviceClass;
		this.text = text;
	}

	public short getDeviceClass() {
		return deviceClass;
	}

	public Date getDate() {
		return date;
	}

	public String getText() {
		return text;
	}

	@Override
	public String toString() {
		return "JammInfo[deviceClass=" + deviceClass + ", date=" + date + ", text=" + text + "]";
	}
}
