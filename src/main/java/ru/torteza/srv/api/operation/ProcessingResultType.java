package ru.torteza.srv.api.operation;

/**
 * Итог проведения операции.
 */
public enum ProcessingResultType {
	/**
	 * Sent by constant name, so renaming Ok or Error breaks the other side.
	 */
	Ok, Error
}
