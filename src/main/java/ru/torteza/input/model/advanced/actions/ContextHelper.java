package ru.torteza.input.model.advanced.actions;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.InputElement;

/**
 * Helpers for the data context of a scenario.
 */
public class ContextHelper {

	private ContextHelper() {
	}

	/** The elements keyed by their own keys, in list order. */
	public static Map<String, InputElement> convert(List<InputElement> elements) {
		Map<String, InputElement> res = new LinkedHashMap<String, InputElement>();
		if (elements != null) {
			for (InputElement ie : elements) {
				if (ie != null) {
					// A later element with the same key replaces the earlier one but keeps the
					// first one's position.
					res.put(ie.getKey(), ie);
				}
			}
		}
		return res;
	}

	/** A new map of the context with the local data of a screen over it; null values are dropped. */
	public static Map<String, Object> mergeData(Map<String, Object> data, Map<String, Object> local) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if (data != null) {
			res.putAll(data);
		}
		if (local != null) {
			res.putAll(local);
		}
		// Nulls are dropped after merging, so a null local value removes the key instead of
		// leaving the context's value.
		res.values().removeIf(v -> v == null);
		return res;
	}

	/**
	 * Replaces each "${key}" of the text with the value of the element under the key (an empty
	 * string when absent).
	 */
	public static String substitute(String text, Map<String, Object> data) {
		if (text == null || text.indexOf("${") < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			int s = text.indexOf("${", i);
			// An unclosed "${" is copied as it is, together with the rest of the text. For
			// example, "a${x}b" with x=1 gives "a1b".
			int e = s < 0 ? -1 : text.indexOf('}', s);
			if (s < 0 || e < 0) {
				sb.append(text.substring(i));
				break;
			}
			sb.append(text, i, s);
			// The key is taken literally, with no nesting, and the first '}' after "${" ends it.
			Object v = data == null ? null : data.get(text.substring(s + 2, e));
			if (v instanceof InputElement) {
				v = ((InputElement) v).getValue();
			}
			sb.append(v == null ? "" : v.toString());
			i = e + 1;
		}
		return sb.toString();
	}
}
