package ru.torteza.srv.api.command;

/**
 * Результаты исполнения серверной команды.
 */
public enum CommandResultType {
	/**
	 * Outcomes reported in CommandResult.type.
	 */
	Ok, Error, Timeout
}
