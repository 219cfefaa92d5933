package ru.torteza.input.model.advanced;

/**
 * Where a URL is opened: in the kiosk's own browser screen or outside it.
 */
public enum OpenUrlTarget {
	/**
	 * This is passed to Environment.openUrl together with the method and the callback URL.
	 */
	IN, OUT
}
