package ru.torteza.app.hold;

import java.io.Serializable;

/**
 * Сессия удержания суммы: идентификатор сессии запроса и его результат.
 */
public class HoldSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String session;

	private final HoldResult result;

	/**
	 * Neither argument is checked, so session and result may be null, and toString then prints
	 * "null".
	 */
	public HoldSession(String session, HoldResult result) {
		this.session = session;
		this.result = result;
	}

	public String getSession() {
		return session;
	}

	public HoldResult getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "HoldSession{session=" + session + ", result=" + result + "}";
	}
}
