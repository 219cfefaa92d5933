/*
 * DataProvider that returns a new empty map on every call.
 */
package ru.torteza.module.card;

import java.util.HashMap;
import java.util.Map;

public class DataProviderAdapter implements DataProvider {

	@Override
	public Map<String, Object> getData() {
		return new HashMap<String, Object>();
	}

}
