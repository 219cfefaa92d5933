package ru.torteza.statistic;

import java.io.Serializable;

/**
 * Последнее отправленное на сервер состояние купюроприёмника: код и флаги.
 */
public class CashAcceptorStatus implements Serializable {

	/**
	 * Instances are serialized. Changing this number stops earlier saved copies from being read
	 * back.
	 */
	private static final long serialVersionUID = 1L;

	private int status;
	private int flags;

	public CashAcceptorStatus(int status, int flags) {
		this.status = status;
		this.flags = flags;
	}

	public int getStatus() {
		return status;
	}

	public int getFlags() {
		return flags;
	}

	@Override
	public String toString() {
		return "CashAcceptorStatus[status=" + status + ", flags=" + flags + "]";
	}
}
