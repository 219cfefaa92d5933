package ru.torteza.reference.pos;

import java.io.Serializable;
import java.util.Date;

/**
 * Отчёт о закрытии дня POS-терминала.
 */
public class CloseDayReport implements Serializable {

	private static final long serialVersionUID = 1L;

	private int code;
	private String terminalId;
	private Date date;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getTerminalId() {
		return terminalId;
	}

	public void setTerminalId(String terminalId) {
		this.terminalId = terminalId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "CloseDayReport[code=" + code + ", terminalId=" + terminalId + ", date=" + date + "]";
	}
}
