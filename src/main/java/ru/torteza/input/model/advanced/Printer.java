package ru.torteza.input.model.advanced;

import java.util.Map;

/**
 * Prints a custom document from a template of the home with the data context.
 */
public interface Printer {

	/**
	 * PrintStep passes the whole data context of the action here.
	 */
	void printCustom(String templateName, Map<String, Object> data);
}
