package ru.torteza.input.model.field.text;

/**
 * The kind of on-screen keyboard of a field.
 */
public enum KeyboardType {
	/** Digits (and a decimal point when the keyboard has one). */
	Digital,
	/** Letters of the keyboard's layouts, digits and symbols. */
	Any
}
