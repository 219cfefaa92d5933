/*
 * Supplies a map of data to whoever holds the provider.
 */
package ru.torteza.module.card;

import java.util.Map;

public interface DataProvider {
	Map<String, Object> getData();
}
