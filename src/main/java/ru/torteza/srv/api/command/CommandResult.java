package ru.torteza.srv.api.command;

import java.io.Serializable;
import java.util.Date;

/**
 * Результат исполнения серверной команды.
 */
public class CommandResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private CommandResultType type;
	/**
	 * Set when the result object is created, and nothing here changes it.
	 */
	private Date createDate = new Date();

	public CommandResult() {
	}

	public CommandResult(long id, CommandResultType type) {
		this.id = id;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public CommandResultType getType() {
		return type;
	}

	public Date getCreateDate() {
		return createDate;
	}

	@Override
	public String toString() {
		return "CommandResult[id=" + id + ", type=" + type + ", createDate=" + createDate + "]";
	}
}
