package ru.torteza.input.model.field.selector.custom;

import java.util.List;

/**
 * Custom data of a selector item that sends the customer to another service, with the keys of
 * the data context passed to it.
 */
public class RedirectCustomData {

	private final int service;
	private final List<String> params;

	/**
	 * The list is kept as given, so changes the caller makes to it afterwards show here.
	 */
	public RedirectCustomData(int service, List<String> params) {
		this.service = service;
		this.params = params;
	}

	public int getService() {
		return service;
	}

	public List<String> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return "RedirectCustomData{service=" + service + ", params=" + params + "}";
	}
}
