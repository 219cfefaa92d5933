package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;
import java.util.Date;

/**
 * Результат исполнения серверной инкассации: номер инкассации и код результата.
 */
public class EncashmentResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private short status;
	/**
	 * Set at construction and never changed, because there is no setter. The date always records
	 * when the result was created.
	 */
	private Date date = new Date();

	public EncashmentResult() {
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "EncashmentResult[id=" + id + ", status=" + status + ", date=" + date + "]";
	}
}
