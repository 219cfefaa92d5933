package ru.torteza.srv.api.status;

import java.io.Serializable;
import java.util.Date;

/**
 * Состояние обновления для сервера: код состояния и вид обновления (0 - ПО, 1 - баннеры, 2 - БДПН).
 */
public class UpdateState implements Serializable {

	private static final long serialVersionUID = 1L;

	private short state;
	private short kind;
	/**
	 * Stamped at object creation, and nothing updates it later.
	 */
	private Date date = new Date();

	public UpdateState() {
	}

	/**
	 * Neither value is range checked, so a kind outside 0, 1 or 2 is stored as given.
	 */
	public UpdateState(short state, short kind) {
		this.state = state;
		this.kind = kind;
	}

	public short getState() {
		return state;
	}

	public short getKind() {
		return kind;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "UpdateState[state=" + state + ", kind=" + kind + ", date=" + date + "]";
	}
}
