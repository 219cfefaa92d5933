package ru.torteza.reference.pos;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;

/**
 * Отчёт о закрытии дня POS-терминала: код результата, терминал, дата, документ (Base64) и
 * дополнительные атрибуты.
 */
public class CloseDayReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String terminalId;
	private Date date;
	private String doc;
	private Map<String, String> attributes;

	/**
	 * With no setters, an instance made by this constructor keeps code 0 and all other fields null
	 * in plain Java code.
	 */
	public CloseDayReport() {
	}

	public CloseDayReport(int code, String terminalId, Date date, String doc, Map<String, String> attributes) {
		this.code = code;
		this.terminalId = terminalId;
		this.date = date;
		this.doc = doc;
		this.attributes = attributes;
	}

	public int getCode() {
		return code;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public Date getDate() {
		return date;
	}

	public String getDoc() {
		return doc;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	@Override
	public String toString() {
		// doc and attributes are left out, so the Base64 document and the extra attributes do not
		// reach log output.
		return "CloseDayReport[code=" + code + ", terminalId=" + terminalId + ", date=" + date + "]";
	}
}
