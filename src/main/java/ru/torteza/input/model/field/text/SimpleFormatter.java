package ru.torteza.input.model.field.text;

/**
 * Puts the characters of a value into the '*' places of a mask, e.g. the mask "8(***)***-****"
 * turns "9031234567" into "8(903)123-4567". Places left without a character get the padding
 * (none by default: the text stops after the last character put in).
 */
public class SimpleFormatter implements Formatter {

	public static final char PLACE = '*';

	private String mask;
	private Character padding;

	public SimpleFormatter(String mask) {
		this.mask = mask;
	}

	public SimpleFormatter(String mask, Character padding) {
		this.mask = mask;
		this.padding = padding;
	}

	public String getMask() {
		return mask;
	}

	@Override
	public String format(String value) {
		return apply(mask, value, padding);
	}

	/**
	 * Returns the value itself when the mask or the value is null.
	 */
	static String apply(String mask, String value, Character padding) {
		if (mask == null || value == null) {
			return value;
		}
		StringBuilder sb = new StringBuilder();
		int vi = 0;
		for (int i = 0; i < mask.length(); i++) {
			char m = mask.charAt(i);
			if (m == PLACE) {
				if (vi < value.length()) {
					sb.append(value.charAt(vi++));
				} else if (padding != null) {
					sb.append(padding.charValue());
				} else {
					// Without padding the text ends at the first place that has no character left.
					break;
				}
			} else {
				// Without padding, literals after the last filled place are dropped ("903" gives
				// "8(903"), but literals before the first place stay even for an empty value
				// ("8(").
				if (vi >= value.length() && padding == null && vi > 0) {
					break;
				}
				sb.append(m);
			}
		}
		// characters beyond the mask are kept
		if (vi < value.length()) {
			// E.g. 11 digits into the 10 places of "8(***)***-****" give "8(123)456-78901".
			sb.append(value.substring(vi));
		}
		return sb.toString();
	}
}
