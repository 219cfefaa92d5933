package ru.torteza.srv.api.request;

import java.io.Serializable;
import java.util.Map;

/**
 * Ответ на онлайн-запрос: код ошибки (0 - успех) и полученные данные.
 */
public class RequestResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private int error;
	private java.util.Map<String, String> data;

	public RequestResult() {
	}

	/**
	 * data is kept as the given map, not copied. The no-argument constructor leaves error at zero,
	 * which reads as success, and data null.
	 */
	public RequestResult(int error, java.util.Map<String, String> data) {
		this.error = error;
		this.data = data;
	}

	public int getError() {
		return error;
	}

	public java.util.Map<String, String> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "RequestResult[error=" + error + ", data=" + data + "]";
	}
}
