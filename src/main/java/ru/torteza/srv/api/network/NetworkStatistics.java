package ru.torteza.srv.api.network;

import java.io.Serializable;
import java.util.Date;

/**
 * Статистика сетевых соединений за период: всего соединений и из них ошибочных.
 */
public class NetworkStatistics implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing checks that from precedes to, or that networkError does not exceed networkTotal.
	 */
	private Date from;
	private Date to;
	private int networkTotal;
	private int networkError;

	/**
	 * A new instance has null dates and zero counts until the setters run.
	 */
	public NetworkStatistics() {
	}

	public Date getFrom() {
		return from;
	}

	public void setFrom(Date from) {
		this.from = from;
	}

	public Date getTo() {
		return to;
	}

	public void setTo(Date to) {
		this.to = to;
	}

	public int getNetworkTotal() {
		return networkTotal;
	}

	public void setNetworkTotal(int networkTotal) {
		this.networkTotal = networkTotal;
	}

	public int getNetworkError() {
		return networkError;
	}

	public void setNetworkError(int networkError) {
		this.networkError = networkError;
	}

	@Override
	public String toString() {
		return "NetworkStatistics[from=" + from + ", to=" + to + ", networkTotal=" + networkTotal + ", networkError=" + networkError + "]";
	}
}
