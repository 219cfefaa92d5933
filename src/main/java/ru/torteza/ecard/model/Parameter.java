package ru.torteza.ecard.model;

import java.io.Serializable;

/**
 * A named value of a transport card as the e-card centre describes it: type (e.g. Series,
 * MinAmount), name to show and value.
 */
public class Parameter implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String type;
	private final String name;
	private final String value;

	/**
	 * All three are kept as given and may be null; CompoundParameter always passes a null value.
	 */
	public Parameter(String type, String name, String value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		// Type, shown name and value, e.g. MinAmount(...)=100.
		return type + "(" + name + ")=" + value;
	}
}
