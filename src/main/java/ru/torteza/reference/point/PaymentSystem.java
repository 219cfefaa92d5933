package ru.torteza.reference.point;

import java.io.Serializable;

/**
 * Платёжная система точки.
 */
public class PaymentSystem implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored payment systems.
	 */
	private static final long serialVersionUID = 1L;

	private String name;
	private String code;
	/**
	 * Both Short fields may be null. Unboxing a null value throws NullPointerException.
	 */
	private Short keeperChangeService;
	private Short usssServiceId;
	/**
	 * processLessMinimumPayments reads as false until set.
	 */
	private boolean processLessMinimumPayments;

	public PaymentSystem() {
	}

	/**
	 * Sets only name and code. The Short fields stay null and the flag stays false.
	 */
	public PaymentSystem(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public Short getKeeperChangeService() {
		return keeperChangeService;
	}

	public void setKeeperChangeService(Short keeperChangeService) {
		this.keeperChangeService = keeperChangeService;
	}

	public Short getUsssServiceId() {
		return usssServiceId;
	}

	public void setUsssServiceId(Short usssServiceId) {
		this.usssServiceId = usssServiceId;
	}

	public boolean isProcessLessMinimumPayments() {
		return processLessMinimumPayments;
	}

	public void setProcessLessMinimumPayments(boolean processLessMinimumPayments) {
		this.processLessMinimumPayments = processLessMinimumPayments;
	}

	@Override
	public String toString() {
		return "PaymentSystem[name=" + name + ", code=" + code + ", keeperChangeService=" + keeperChangeService + ", usssServiceId=" + usssServiceId + ", processLessMinimumPayments=" + processLessMinimumPayments + "]";
	}
}
