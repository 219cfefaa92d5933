package ru.torteza.cards.v2.module;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Data entered for an operation (e.g. the recipient card of a transfer), by field key.
 */
public class OperationData {
	private final Map<String, String> data;

	public OperationData(Map<String, String> data) {
		// Copied, so later changes to the caller's map do not show here; null gives an empty map.
		this.data = data == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(data);
	}

	public String get(String key) {
		return data.get(key);
	}

	public Map<String, String> getData() {
		return Collections.unmodifiableMap(data);
	}

	@Override
	public String toString() {
		// Only keys are printed, so entered values never reach the string.
		return "OperationData" + data.keySet();
	}
}
