package ru.torteza.srv.api.fcontroller;

import java.io.Serializable;
import java.util.Date;

/**
 * Состояние фискального контроллера для сервера.
 */
public class FiscalControllerState implements Serializable {

	private static final long serialVersionUID = 1L;

	private int status;
	private Date date = new Date();

	public FiscalControllerState() {
	}

	public FiscalControllerState(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	@Override
	public String toString() {
		return "FiscalControllerState[status=" + status + ", date=" + date + "]";
	}
}
