package ru.torteza.srv.api.fcontroller;

import java.io.Serializable;
import java.util.Date;

import ru.torteza.fcontroller.FiscalControllerStatus;

/**
 * Состояние фискального контроллера (СКНО) для сервера: связь, работоспособность и размер очереди
 * неотправленных документов на момент date.
 */
public class FiscalControllerState implements Serializable {

	/**
	 * A fixed serialVersionUID keeps older serialized forms readable after fields are added.
	 */
	private static final long serialVersionUID = 1L;

	private boolean online;
	private boolean operable;
	private int queueSize;
	/**
	 * Set when the object is created, not taken from the status, so it marks when this snapshot
	 * was made.
	 */
	private Date date = new Date();

	/**
	 * Leaves online and operable false and queueSize zero.
	 */
	public FiscalControllerState() {
	}

	/**
	 * A null status throws NullPointerException on the first getter call.
	 */
	public FiscalControllerState(FiscalControllerStatus status) {
		this.online = status.isOnline();
		this.operable = status.isOperable();
		this.queueSize = status.getQueueSize();
	}

	public boolean isOnline() {
		return online;
	}

	public boolean isOperable() {
		return operable;
	}

	public int getQueueSize() {
		return queueSize;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "FiscalControllerState[online=" + online + ", operable=" + operable + ", queueSize=" + queueSize + ", date=" + date + "]";
	}
}
