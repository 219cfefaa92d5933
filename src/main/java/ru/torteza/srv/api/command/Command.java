package ru.torteza.srv.api.command;

import java.io.Serializable;
import java.util.Date;

/**
 * Команда сервера автомату: номер, вид, параметры и время создания.
 */
public class Command implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String type;
	private String params;
	private Date createDate;

	/**
	 * There are no setters, so a Command made with this constructor has id 0 and null fields.
	 */
	public Command() {
	}

	public long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getParams() {
		return params;
	}

	public Date getCreateDate() {
		return createDate;
	}

	@Override
	public String toString() {
		return "Command[id=" + id + ", type=" + type + ", params=" + params + ", createDate=" + createDate + "]";
	}
}
