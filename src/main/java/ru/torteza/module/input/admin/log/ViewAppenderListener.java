package ru.torteza.module.input.admin.log;

/**
 * Receives every formatted line written to a {@link ViewAppender}.
 */
public interface ViewAppenderListener {

	/**
	 * Called on the logging thread, which need not be the Swing event thread.
	 */
	void onLine(String string);
}
