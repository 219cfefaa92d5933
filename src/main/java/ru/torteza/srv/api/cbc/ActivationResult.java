package ru.torteza.srv.api.cbc;

import java.io.Serializable;

/**
 * Результат гашения карты сдачи: код, номер операции на сервере и остаток.
 */
public class ActivationResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Despite its name this field holds every outcome, including Ok.
	 */
	private ActivationResultType error;
	private int idOperation;
	/**
	 * rest is the remaining balance reported for the card.
	 */
	private ru.torteza.cash.Sum rest;

	public ActivationResult() {
	}

	public ActivationResult(ActivationResultType error, int idOperation, ru.torteza.cash.Sum rest) {
		this.error = error;
		this.idOperation = idOperation;
		this.rest = rest;
	}

	public ActivationResultType getError() {
		return error;
	}

	public int getIdOperation() {
		return idOperation;
	}

	public ru.torteza.cash.Sum getRest() {
		return rest;
	}

	@Override
	public String toString() {
		return "ActivationResult[error=" + error + ", idOperation=" + idOperation + ", rest=" + rest + "]";
	}
}
