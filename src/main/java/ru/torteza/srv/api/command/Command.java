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

	public Command() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	@Override
	public String toString() {
		return "Command[id=" + id + ", type=" + type + ", params=" + params + ", createDate=" + createDate + "]";
	}
}
