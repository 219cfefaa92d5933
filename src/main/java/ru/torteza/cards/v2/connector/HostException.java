package ru.torteza.cards.v2.connector;

import java.util.Map;

/**
 * The card processing centre declined a request.
 */
public class HostException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String code;
	private final Map<String, String> answer;

	public HostException(String code, String message, Map<String, String> answer) {
		super(message);
		this.code = code;
		this.answer = answer;
	}

	/** ISO 8583 response code */
	public String getCode() {
		return code;
	}

	public Map<String, String> getAnswer() {
		return answer;
	}

	/** 55: incorrect PIN */
	public boolean isWrongPin() {
		return "55".equals(code);
	}

	/** 41 lost, 43 stolen, 04/07 pick up: the card must be kept */
	public boolean isCapture() {
		return "41".equals(code) || "43".equals(code) || "04".equals(code) || "07".equals(code);
	}
}
