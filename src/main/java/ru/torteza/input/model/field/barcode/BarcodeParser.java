package ru.torteza.input.model.field.barcode;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.torteza.input.model.InputElement;

/**
 * Reads elements from a scanned code in one of two ways:
 * <ul>
 * <li>with a regular expression: the whole code must match it, and group i (from 1) becomes the
 * element with the i-th key;</li>
 * <li>with a separator (when there is no expression): the code is split into "name=value" parts
 * (as in "ST00012|Name=...|PersonalAcc=..."), and each part whose name is in the key map becomes
 * the element with the mapped key; parts without '=' are skipped.</li>
 * </ul>
 * The titles of the elements come from the titles map (the key when absent).
 */
public class BarcodeParser {

	private final Pattern pattern;
	private final List<String> keys;
	private final String separator;
	private final Map<String, String> names;
	private final Map<String, String> titles;

	/** A parser by a regular expression. */
	public BarcodeParser(String regex, List<String> keys, Map<String, String> titles) {
		// Compiled once here; a bad expression throws PatternSyntaxException from the constructor.
		this.pattern = Pattern.compile(regex);
		this.keys = keys;
		this.separator = null;
		this.names = null;
		this.titles = titles;
	}

	/** A parser of "name=value" parts; names maps the names in the code to keys of the context. */
	public BarcodeParser(String separator, Map<String, String> names, Map<String, String> titles) {
		this.pattern = null;
		this.keys = null;
		this.separator = separator;
		this.names = names;
		this.titles = titles;
	}

	public BarcodeData parse(String code) throws BarcodeException {
		// Tested before any trimming, so a code of spaces only gets past this check.
		if (code == null || code.isEmpty()) {
			throw new BarcodeException("Empty barcode");
		}
		List<InputElement> res = new LinkedList<InputElement>();
		if (pattern != null) {
			// Only this branch trims the whole code; the separator branch trims each name and
			// value.
			Matcher m = pattern.matcher(code.trim());
			if (!m.matches()) {
				throw new BarcodeException("Barcode does not match " + pattern.pattern());
			}
			// Extra keys or extra groups are ignored, and an optional group that took no part
			// gives "". Example: "(\\d+)-(\\d+)?" on "12-" gives "12" and "".
			for (int i = 0; keys != null && i < keys.size() && i < m.groupCount(); i++) {
				String v = m.group(i + 1);
				res.add(element(keys.get(i), v == null ? "" : v));
			}
		} else {
			// The separator is quoted, so "|" splits on the bar and doesn't act as regex
			// alternation.
			for (String part : code.split(Pattern.quote(separator))) {
				int eq = part.indexOf('=');
				// Skips parts with no '=' and parts starting with '=', which have no name.
				if (eq <= 0) {
					continue;
				}
				String name = part.substring(0, eq).trim();
				// Without a name map every name is its own key; with one, unmapped names are
				// dropped.
				String key = names == null ? name : names.get(name);
				if (key != null) {
					res.add(element(key, part.substring(eq + 1).trim()));
				}
			}
			// In this branch, finding nothing is an error; the regex branch can return an empty
			// list.
			if (res.isEmpty()) {
				throw new BarcodeException("No known values in barcode");
			}
		}
		return new BarcodeData(code, res);
	}

	private InputElement element(String key, String value) {
		String title = titles != null && titles.get(key) != null ? titles.get(key) : key;
		return new InputElement(key, title, value);
	}
}
