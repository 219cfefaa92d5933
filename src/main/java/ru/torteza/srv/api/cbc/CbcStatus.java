package ru.torteza.srv.api.cbc;

import java.io.Serializable;

/**
 * Состояние гашения карты сдачи для сервера. Пока задан срок отправки и он не наступил, состояние не отправляется.
 */
public class CbcStatus implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pin;
	private ru.torteza.cash.Sum sum;
	private int idOperation;
	private ActivationResultType result;
	/**
	 * A boxed Long, where null means no deadline. While a deadline is set and has not yet arrived,
	 * the status is held back.
	 */
	private Long sendTimeout;

	/**
	 * There are no setters, so fields are fixed at construction, and this form leaves all of them
	 * empty.
	 */
	public CbcStatus() {
	}

	public CbcStatus(String pin, ru.torteza.cash.Sum sum, int idOperation, ActivationResultType result, Long sendTimeout) {
		this.pin = pin;
		this.sum = sum;
		this.idOperation = idOperation;
		this.result = result;
		this.sendTimeout = sendTimeout;
	}

	public String getPin() {
		return pin;
	}

	public ru.torteza.cash.Sum getSum() {
		return sum;
	}

	public int getIdOperation() {
		return idOperation;
	}

	public ActivationResultType getResult() {
		return result;
	}

	public Long getSendTimeout() {
		return sendTimeout;
	}

	@Override
	public String toString() {
		return "CbcStatus[pin=" + pin + ", sum=" + sum + ", idOperation=" + idOperation + ", result=" + result + ", sendTimeout=" + sendTimeout + "]";
	}
}
