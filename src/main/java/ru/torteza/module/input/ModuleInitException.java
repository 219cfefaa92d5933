package ru.torteza.module.input;

/**
 * Thrown when an input module cannot be started with the given environment.
 */
public class ModuleInitException extends Exception {

	/**
	 * Wraps the failure that kept the module from starting.
	 */
	public ModuleInitException(Throwable t) {
		super(t);
	}

	/**
	 * For start conditions found wrong by the module itself, with no underlying exception.
	 */
	public ModuleInitException(String message) {
		super(message);
	}
}
