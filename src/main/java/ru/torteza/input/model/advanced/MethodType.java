package ru.torteza.input.model.advanced;

/**
 * The HTTP method used to open a URL.
 */
public enum MethodType {
	/**
	 * This chooses how the data map passed to openUrl is sent.
	 */
	GET, POST
}
