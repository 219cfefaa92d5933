package ru.torteza.input.model.field.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Formats a value with the mask of the first regular expression it matches from its start (masks
 * use '*' places as in SimpleFormatter), or with the default mask; empty places get the padding.
 */
public class RegexFormatter implements Formatter {

	private String defaultMask;
	private char padding = ' ';
	private Map<String, String> masks = new LinkedHashMap<String, String>();

	public String getDefaultMask() {
		return defaultMask;
	}

	public void setDefaultMask(String defaultMask) {
		this.defaultMask = defaultMask;
	}

	public char getPadding() {
		return padding;
	}

	public void setPadding(char padding) {
		this.padding = padding;
	}

	public Map<String, String> getMasks() {
		return masks;
	}

	/** The map is kept as given: entries put into it later are used too. */
	public void setMasks(Map<String, String> masks) {
		this.masks = masks;
	}

	/** The mask for the value. */
	public String getMask(String value) {
		if (masks != null && value != null) {
			for (Map.Entry<String, String> e : masks.entrySet()) {
				// Entries are tried in the map's iteration order and the first whose pattern
				// matches at the start of the value wins; with the default LinkedHashMap that is
				// insertion order, so narrower patterns go first.
				if (Pattern.compile(e.getKey()).matcher(value).lookingAt()) {
					return e.getValue();
				}
			}
		}
		// Also returned for a null value or a null map; with a null default mask the value is
		// shown unchanged.
		return defaultMask;
	}

	@Override
	public String format(String value) {
		// A null value is formatted as empty text; the padding is always passed, so every place of
		// the mask gets a character.
		return SimpleFormatter.apply(getMask(value), value == null ? "" : value, Character.valueOf(padding));
	}
}
