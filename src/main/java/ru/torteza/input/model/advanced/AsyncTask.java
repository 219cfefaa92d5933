package ru.torteza.input.model.advanced;

/**
 * A job run in the background: execute runs off the screen thread, onResult gets what it returned.
 */
public interface AsyncTask {

	Object execute();

	/**
	 * This gets execute's return value as it is, including an exception that RequestStep returns
	 * instead of throwing.
	 */
	void onResult(Object result);
}
