package ru.torteza.cards.v2.module.conf;

import java.util.Collections;
import java.util.Map;

/**
 * Additional parameters of one operation type, read from the {@code <params type="...">} elements
 * of the card module's conf.xml.
 */
public class AdditionParams {
	private final String type;
	private final Map<String, String> params;

	public AdditionParams(String type, Map<String, String> params) {
		this.type = type;
		// A read-only view, not a copy: later changes to the given map show here, and a null map
		// throws NullPointerException.
		this.params = Collections.unmodifiableMap(params);
	}

	public String getType() {
		return type;
	}

	public String get(String name) {
		return params.get(name);
	}

	public Map<String, String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return type + params;
	}
}
