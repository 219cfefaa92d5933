package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

/**
 * Ответ сервера на поиск платежа: номер операции, услуга и состояние.
 */
public class FindOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is an Integer, so it may be null, unlike state.
	 */
	private Integer idOperation;
	private String service;
	private int state;
	private Date date;
	private ru.torteza.cash.Sum sum;

	/**
	 * There are no setters, so fields are filled only by deserialization or reflection. A plain
	 * new instance holds nulls and a zero state.
	 */
	public FindOperationResult() {
	}

	public Integer getIdOperation() {
		return idOperation;
	}

	public String getService() {
		return service;
	}

	public int getState() {
		return state;
	}

	public Date getDate() {
		return date;
	}

	public ru.torteza.cash.Sum getSum() {
		return sum;
	}

	@Override
	public String toString() {
		return "FindOperationResult[idOperation=" + idOperation + ", service=" + service + ", state=" + state + ", date=" + date + ", sum=" + sum + "]";
	}
}
