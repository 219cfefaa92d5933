package ru.torteza.input.model;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Conversions between the data context of an input module (a map of key to InputElement, sum or
 * any other object) and plain lists and maps of elements.
 */
public class StoreHelper {

	private StoreHelper() {
	}

	/** The InputElement values of the context, in its order. */
	public static List<InputElement> convert(Map<String, Object> data) {
		// Keys are dropped. Sums, lists and other non-element values are skipped. A null map gives
		// an empty list.
		List<InputElement> res = new LinkedList<InputElement>();
		if (data != null) {
			for (Object obj : data.values()) {
				if (obj instanceof InputElement) {
					res.add((InputElement) obj);
				}
			}
		}
		return res;
	}

	/** The elements keyed by their own keys, in list order. */
	public static Map<String, Object> convert(List<InputElement> elements) {
		// On duplicate keys the last element wins but keeps the first one's position.
		return convertObj(elements);
	}

	/** The elements keyed by their own keys, in list order; null elements are skipped. */
	public static Map<String, Object> convertObj(Collection<InputElement> elements) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if (elements != null) {
			for (InputElement ie : elements) {
				if (ie != null) {
					// An element with a null key is stored under the null key.
					res.put(ie.getKey(), ie);
				}
			}
		}
		return res;
	}

	/** The InputElement entries of the context under their context keys. */
	public static Map<String, InputElement> convertD(Map<String, Object> data) {
		Map<String, InputElement> res = new LinkedHashMap<String, InputElement>();
		if (data != null) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				// Null values fail instanceof and are skipped.
				if (e.getValue() instanceof InputElement) {
					res.put(e.getKey(), (InputElement) e.getValue());
				}
			}
		}
		return res;
	}

	/** The values of the InputElement entries of the context under their context keys. */
	public static Map<String, String> convertDep(Map<String, Object> data) {
		Map<String, String> res = new LinkedHashMap<String, String>();
		if (data != null) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				if (e.getValue() instanceof InputElement) {
					// An element with a null value puts null here.
					res.put(e.getKey(), ((InputElement) e.getValue()).getValue());
				}
			}
		}
		return res;
	}

	/**
	 * The InputElement entries of the context without the internal ones (keys starting with '#');
	 * a plain text value (as modules without screens store it) becomes an element of its key without
	 * a title, so that receipts leave it out.
	 */
	public static Map<String, InputElement> clear(Map<String, Object> data) {
		Map<String, InputElement> res = new LinkedHashMap<String, InputElement>();
		if (data != null) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				// Keys starting with '#' are internal and never leave this method, and neither do
				// null keys.
				if (e.getValue() instanceof InputElement && e.getKey() != null && !e.getKey().startsWith("#")) {
					res.put(e.getKey(), (InputElement) e.getValue());
				} else if (e.getValue() instanceof String && e.getKey() != null && !e.getKey().startsWith("#")) {
					// The key title is null and the value title equals the text.
					res.put(e.getKey(), new InputElement(e.getKey(), null, (String) e.getValue()));
				}
			}
		}
		return res;
	}

	/**
	 * The context without multiple values (lists, nested data and arrays), so that it can be the
	 * data of one payment.
	 */
	public static Map<String, Object> clearMulti(Map<String, Object> data) {
		Map<String, Object> res = new LinkedHashMap<String, Object>();
		if (data != null) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				Object v = e.getValue();
				// Null values, strings, elements and sums are kept. Any Collection, Map,
				// NestedData or array is dropped, including byte[].
				if (v instanceof Collection || v instanceof Map || v instanceof NestedData
						|| (v != null && v.getClass().isArray())) {
					continue;
				}
				res.put(e.getKey(), v);
			}
		}
		return res;
	}

	/** The InputElement under the key (a plain text value as an element of the key), or null when absent or of another type. */
	public static InputElement getElement(String key, Map<String, Object> data) {
		if (data == null) {
			return null;
		}
		Object obj = data.get(key);
		// A String is wrapped anew on every call, so changes to the returned element do not reach
		// the context.
		return obj instanceof InputElement ? (InputElement) obj : obj instanceof String ? new InputElement(key, (String) obj) : null;
	}

	/** The same as getElement for a map of any value type. */
	public static InputElement getElement2(String key, Map<String, ?> data) {
		if (data == null) {
			return null;
		}
		Object obj = data.get(key);
		// Unlike getElement, a String value gives null here.
		return obj instanceof InputElement ? (InputElement) obj : null;
	}

	/** Puts the elements into the context under their own keys. */
	public static void mergeData(Map<String, Object> data, List<InputElement> elements) {
		// A null context or a null list changes nothing.
		if (data == null || elements == null) {
			return;
		}
		for (InputElement ie : elements) {
			// Elements without a key are skipped. An entry under the same key is replaced.
			if (ie != null && ie.getKey() != null) {
				data.put(ie.getKey(), ie);
			}
		}
	}
}
