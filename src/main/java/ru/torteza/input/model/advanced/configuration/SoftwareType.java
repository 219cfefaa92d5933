package ru.torteza.input.model.advanced.configuration;

/**
 * Which program runs the input model.
 */
public enum SoftwareType {
	/**
	 * The only constant; an unset configuration gives null, not Terminal.
	 */
	Terminal
}
