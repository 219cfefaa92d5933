package ru.torteza.input.model.field.text;

/**
 * Turns a raw value into the text shown (or sent) for it.
 */
public interface Formatter {

	/**
	 * NumericField calls it with the value after the modificator, which is null when no value was
	 * typed and there is no modificator.
	 */
	String format(String value);
}
