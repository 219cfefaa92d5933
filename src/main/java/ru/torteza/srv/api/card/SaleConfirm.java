package ru.torteza.srv.api.card;

import java.io.Serializable;
import java.util.Date;

/**
 * Подтверждение продажи по банковской карте.
 */
public class SaleConfirm implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idOperation;
	private String rrn;
	private ru.torteza.cash.Sum sum;
	/**
	 * Set when the object is created, and nothing else changes it, so it records the time of
	 * construction.
	 */
	private Date date = new Date();

	public SaleConfirm() {
	}

	public SaleConfirm(int idOperation, String rrn, ru.torteza.cash.Sum sum) {
		this.idOperation = idOperation;
		this.rrn = rrn;
		this.sum = sum;
	}

	public int getIdOperation() {
		return idOperation;
	}

	public String getRrn() {
		return rrn;
	}

	public ru.torteza.cash.Sum getSum() {
		return sum;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "SaleConfirm[idOperation=" + idOperation + ", rrn=" + rrn + ", sum=" + sum + ", date=" + date + "]";
	}
}
