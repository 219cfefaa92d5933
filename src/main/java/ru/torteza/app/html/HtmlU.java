/*
 * Converts a map of strings to InputElement values, passing each key twice and its value to the
 * constructor. A LinkedHashMap keeps the source's iteration order, and a null source returns null.
 */
package ru.torteza.app.html;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.input.model.InputElement;

public class HtmlU {
	public static Map<String, InputElement> convert(Map<String, String> src) {
		if (src == null)
			return null;

		Map<String, InputElement> res = new LinkedHashMap<String, InputElement>();

		for (Map.Entry<String, String> e : src.entrySet()) {
			res.put(e.getKey(), new InputElement(e.getKey(), e.getKey(), e.getValue()));
		}

		return res;
	}
}
