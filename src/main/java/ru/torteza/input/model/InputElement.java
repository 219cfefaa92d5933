package ru.torteza.input.model;

import java.io.Serializable;

/**
 * One entered or received value of a payment form: the key of the field, its title, the value
 * itself, the title of the value (what the customer saw) and the original (unformatted) value,
 * plus bit flags: 2 - not printed, 1024 - the value is the fixed operation sum, 2048 - the value
 * is secret and is logged masked.
 */
public class InputElement implements Serializable {

	private static final long serialVersionUID = 1L;

	/** The element is not printed on the receipt. */
	public static final int FLAG_NOT_PRINTED = 2;
	/** The value is the fixed operation sum. */
	public static final int FLAG_FIXED_SUM = 1024;
	/** The value is secret and is shown masked in logs. */
	public static final int FLAG_MASKED = 2048;

	private String key;
	private String keyTitle;
	private String keyTitleId;
	private String originalValue;
	private String value;
	private String valueTitle;
	private int flags;

	public InputElement() {
	}

	public InputElement(String key, String value) {
		// The key doubles as its title. The value doubles as the original value and the value
		// title. Flags are 0.
		this(key, key, value);
	}

	public InputElement(String key, String keyTitle, String value) {
		// The original value and the value title are both set to value.
		this(key, keyTitle, value, value, 0);
	}

	public InputElement(String key, String keyTitle, String value, int flags) {
		this(key, keyTitle, value, value, flags);
	}

	public InputElement(String key, String keyTitle, String value, String valueTitle, int flags) {
		// The original value is the same as value.
		this(key, keyTitle, value, value, valueTitle, flags);
	}

	public InputElement(String key, String keyTitle, String originalValue, String value, String valueTitle, int flags) {
		// keyTitleId stays null.
		this(key, keyTitle, null, originalValue, value, valueTitle, flags);
	}

	public InputElement(String key, String keyTitle, String keyTitleId, String originalValue, String value,
			String valueTitle, int flags) {
		this.key = key;
		this.keyTitle = keyTitle;
		this.keyTitleId = keyTitleId;
		this.originalValue = originalValue;
		this.value = value;
		this.valueTitle = valueTitle;
		this.flags = flags;
	}

	/** Copy constructor. */
	public InputElement(InputElement ie) {
		// A field-by-field copy, so the flags of the copy can change without touching the source.
		this(ie.key, ie.keyTitle, ie.keyTitleId, ie.originalValue, ie.value, ie.valueTitle, ie.flags);
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getKeyTitle() {
		return keyTitle;
	}

	public void setKeyTitle(String keyTitle) {
		this.keyTitle = keyTitle;
	}

	public String getKeyTitleId() {
		return keyTitleId;
	}

	public void setKeyTitleId(String keyTitleId) {
		this.keyTitleId = keyTitleId;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public void setOriginalValue(String originalValue) {
		this.originalValue = originalValue;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getValueTitle() {
		return valueTitle;
	}

	public void setValueTitle(String valueTitle) {
		this.valueTitle = valueTitle;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void addFlag(int flag) {
		// Adds bits and never clears any.
		flags |= flag;
	}

	public boolean hasFlag(int flag) {
		// Every bit of flag must be set. For example, FLAG_NOT_PRINTED | FLAG_MASKED is true only
		// when both are set, and a flag of 0 is always true.
		return (flags & flag) == flag;
	}

	/**
	 * The value with all but the first and the last four characters replaced by '*'; values of
	 * eight characters or shorter are masked completely.
	 */
	public String getMaskedValue() {
		return mask(value);
	}

	/**
	 * null stays null. "1234567890123456" (16 chars) gives "1234********3456", while "12345678" (8
	 * chars) gives "********".
	 */
	static String mask(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		int open = s.length() > 8 ? 4 : 0;
		for (int i = 0; i < s.length(); i++) {
			sb.append(i < open || i >= s.length() - open ? s.charAt(i) : '*');
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		if (hasFlag(FLAG_MASKED)) {
			// valueTitle and originalValue are left out because the constructors default them to
			// the value itself.
			return "InputElement{key=" + key + ", keyTitle=" + keyTitle + ", value=" + mask(value) + ", flags=" + flags + "}";
		}
		return "InputElement{key=" + key + ", keyTitle=" + keyTitle + ", value=" + value + ", valueTitle=" + valueTitle
				+ ", originalValue=" + originalValue + ", flags=" + flags + "}";
	}
}
