package ru.torteza.input.model.field.text;

import ru.torteza.input.model.field.IdentityField;

/**
 * A field typed in on a keyboard. A character is taken only when the filter allows it and the
 * maximum length is not reached; the value is valid when it is not empty (or the field is read
 * only) and the validator accepts it. The formatter gives the text shown on the screen.
 */
public class TextField extends IdentityField {

	private Keyboard keyboard;
	/**
	 * The default filter lets every character through; a null filter has the same effect in the
	 * checks below.
	 */
	private Filter filter = new VoidFilter();
	/**
	 * The default formatter shows the value as typed; a null formatter does the same in
	 * getFormattedValue.
	 */
	private Formatter formatter = new VoidFormatter();
	private Validator validator;
	/**
	 * No limit unless set; since the check is length < maxLength, 0 or less refuses every
	 * character.
	 */
	private int maxLength = Integer.MAX_VALUE;
	private String prefix;
	private String postfix;
	private String errorMessage;
	private String exampleValue;
	private String defaultValue;
	private boolean secure;
	private String onTop;

	public Keyboard getKeyboard() {
		return keyboard;
	}

	public void setKeyboard(Keyboard keyboard) {
		this.keyboard = keyboard;
	}

	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	public Formatter getFormatter() {
		return formatter;
	}

	public void setFormatter(Formatter formatter) {
		this.formatter = formatter;
	}

	public Validator getValidator() {
		return validator;
	}

	public void setValidator(Validator validator) {
		this.validator = validator;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPostfix() {
		return postfix;
	}

	public void setPostfix(String postfix) {
		this.postfix = postfix;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getExampleValue() {
		return exampleValue;
	}

	public void setExampleValue(String exampleValue) {
		this.exampleValue = exampleValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	/** The value the field starts with; it becomes the current value too. */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		setValue(defaultValue);
	}

	/** Characters are shown hidden (passwords). */
	public boolean isSecure() {
		return secure;
	}

	public void setSecure(boolean secure) {
		this.secure = secure;
	}

	/** A window title to keep above the screen while the field is typed in (service menu). */
	public String getOnTop() {
		return onTop;
	}

	public void setOnTop(String onTop) {
		this.onTop = onTop;
	}

	/** Whether the character may be appended to the current value. */
	public boolean canAppend(char ch) {
		String v = getValue() == null ? "" : getValue();
		// The filter gets the position the character would take, which is the current length.
		return !isReadOnly() && v.length() < maxLength && (filter == null || filter.isAllowed(ch, v.length()));
	}

	/** Appends the character when allowed; returns whether it was appended. */
	public boolean append(char ch) {
		if (!canAppend(ch)) {
			return false;
		}
		// A null value counts as empty, so the first character starts a new value.
		setValue((getValue() == null ? "" : getValue()) + ch);
		return true;
	}

	/** Removes the last character. */
	public void backspace() {
		String v = getValue();
		// A read-only field or an empty or null value is left as it is.
		if (!isReadOnly() && v != null && !v.isEmpty()) {
			setValue(v.substring(0, v.length() - 1));
		}
	}

	/** The text shown for the current value. */
	public String getFormattedValue() {
		String v = getValue() == null ? "" : getValue();
		return formatter == null ? v : formatter.format(v);
	}

	@Override
	public String getValueTitle() {
		// One '*' per character of the raw value, not of the formatted text, so the mask is not
		// shown for secure fields.
		return secure ? "*".repeat(getValue() == null ? 0 : getValue().length()) : getFormattedValue();
	}

	@Override
	public boolean isValid() {
		String v = getValue();
		if (v == null || v.isEmpty()) {
			// An empty or null value is valid only for a read-only field.
			return isReadOnly();
		}
		// A value set directly, such as the default value, has not passed canAppend, so the length
		// and every character at its position are checked again.
		if (v.length() > maxLength) {
			return false;
		}
		if (filter != null) {
			for (int i = 0; i < v.length(); i++) {
				if (!filter.isAllowed(v.charAt(i), i)) {
					return false;
				}
			}
		}
		// Without a validator any non-empty value within the length that passes the filter is
		// valid.
		return validator == null || validator.isValid(v);
	}
}
