package ru.torteza.ecard.model;

import java.util.List;

/**
 * A parameter made of several lines (e.g. a ticket with its validity).
 */
public class CompoundParameter extends Parameter {
	private static final long serialVersionUID = 1L;

	private final List<SubParameter> subParameter;

	public CompoundParameter(String type, String name, List<SubParameter> subParameter) {
		// Has no value of its own; the sub-parameters list is kept as given, not copied.
		super(type, name, null);
		this.subParameter = subParameter;
	}

	public List<SubParameter> getSubParameter() {
		return subParameter;
	}
}
