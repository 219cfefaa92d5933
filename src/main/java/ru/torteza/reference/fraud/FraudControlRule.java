package ru.torteza.reference.fraud;

import java.io.Serializable;

/**
 * Правило обнаружения мошенничества при приёме купюр (для услуги или для всей точки, если услуга не задана).
 */
public class FraudControlRule implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of rules serialized with the old value.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Integer, so it may be null. Unboxing a null value to int throws NullPointerException.
	 */
	private Integer idService;
	private int minNominalNote;
	/**
	 * minNominalNote, rejectKol, timeout and sendTimeout are plain ints and read as 0 until set.
	 * None is range-checked here.
	 */
	private int rejectKol;
	private int timeout;
	private int sendTimeout;
	/**
	 * optionalSuccess reads as false until set.
	 */
	private boolean optionalSuccess;

	public Integer getIdService() {
		return idService;
	}

	public void setIdService(Integer idService) {
		this.idService = idService;
	}

	public int getMinNominalNote() {
		return minNominalNote;
	}

	public void setMinNominalNote(int minNominalNote) {
		this.minNominalNote = minNominalNote;
	}

	public int getRejectKol() {
		return rejectKol;
	}

	public void setRejectKol(int rejectKol) {
		this.rejectKol = rejectKol;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getSendTimeout() {
		return sendTimeout;
	}

	public void setSendTimeout(int sendTimeout) {
		this.sendTimeout = sendTimeout;
	}

	public boolean isOptionalSuccess() {
		return optionalSuccess;
	}

	public void setOptionalSuccess(boolean optionalSuccess) {
		this.optionalSuccess = optionalSuccess;
	}

	@Override
	public String toString() {
		return "FraudControlRule[idService=" + idService + ", minNominalNote=" + minNominalNote + ", rejectKol=" + rejectKol + ", timeout=" + timeout + ", sendTimeout=" + sendTimeout + ", optionalSuccess=" + optionalSuccess + "]";
	}
}
