package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Date;

/**
 * Ответ сервера на поиск платежа: номер операции, услуга и состояние.
 */
public class FindOperationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer idOperation;
	private String service;
	private int state;
	private Date date;
	private ru.torteza.cash.Sum sum;

	public FindOperationResult() {
	}

	public Integer getIdOperation() {
		return idOperation;
	}

	public void setIdOperation(Integer idOperation) {
		this.idOperation = idOperation;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public ru.torteza.cash.Sum getSum() {
		return sum;
	}

	public void setSum(ru.torteza.cash.Sum sum) {
		this.sum = sum;
	}

	@Override
	public String toString() {
		return "FindOperationResult[idOperation=" + idOperation + ", service=" + service + ", state=" + state + ", date=" + date + ", sum=" + sum + "]";
	}
}
