package ru.torteza.operation;

import java.io.Serializable;

/**
 * Состояние операции в ответе сервера: номер операции, номер чека и код ошибки (0 - принята).
 */
public class OperationState implements Serializable {

	private static final long serialVersionUID = 1L;

	private int idOperation;
	private int check;
	private int error;

	/**
	 * All three fields stay 0 here, and error 0 means accepted, so a state built this way looks
	 * like a successful answer.
	 */
	public OperationState() {
	}

	public OperationState(int idOperation, int check, int error) {
		this.idOperation = idOperation;
		this.check = check;
		this.error = error;
	}

	public int getIdOperation() {
		return idOperation;
	}

	public int getCheck() {
		return check;
	}

	public int getError() {
		return error;
	}

	@Override
	public String toString() {
		return "OperationState[idOperation=" + idOperation + ", check=" + check + ", error=" + error + "]";
	}
}
