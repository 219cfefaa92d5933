package ru.torteza.hdwbridge.sc;

import java.util.Collections;
import java.util.Map;

/**
 * Операция со смарт-картой: сумма (в копейках) и параметры от сервера.
 */
public class CardOperation {

	/**
	 * The sum is in kopecks: 15050 means 150.50.
	 */
	private final int sum;
	private final Map<String, String> params;

	public CardOperation(int sum, Map<String, String> params) {
		this.sum = sum;
		// A null params map becomes an empty immutable map, so getParams never returns null.
		this.params = params == null ? Collections.<String, String>emptyMap() : params;
	}

	public int getSum() {
		return sum;
	}

	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		// Only parameter names are logged, not their values.
		return "CardOperation[sum=" + sum + ", params=" + params.keySet() + "]";
	}
}
