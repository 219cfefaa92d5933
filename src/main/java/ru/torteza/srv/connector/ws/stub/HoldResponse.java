package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Ответ сервера на блокировку (hold) суммы: результат, заблокированная сумма (в копейках) и сессия.
 */
public class HoldResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private ru.torteza.app.hold.HoldResult result;
	/**
	 * Integer, not int, so check for null before unboxing. Like result, it has no setter in this
	 * class.
	 */
	private Integer holdedSum;
	private String session;

	public HoldResponse() {
	}

	public ru.torteza.app.hold.HoldResult getResult() {
		return result;
	}

	public Integer getHoldedSum() {
		return holdedSum;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	@Override
	public String toString() {
		return "HoldResponse[result=" + result + ", holdedSum=" + holdedSum + ", session=" + session + "]";
	}
}
