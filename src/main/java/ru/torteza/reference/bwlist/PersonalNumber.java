package ru.torteza.reference.bwlist;

import java.io.Serializable;

/**
 * Номер из белого или чёрного списка; для белого списка задаёт персональную комиссию.
 */
public class PersonalNumber implements Serializable {

	/**
	 * Fixed at 1. Changing it breaks deserialization of stored list entries.
	 */
	private static final long serialVersionUID = 1L;

	private String number;
	private PersonalNumberType type;
	/**
	 * service is an int and always has a value. serviceTypeId is a Short that may be null, and
	 * unboxing null throws NullPointerException.
	 */
	private int service;
	private Short serviceTypeId;
	/**
	 * commission is null until set. toString then prints "null" in its place.
	 */
	private ru.torteza.service.comission.Commission commission;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public PersonalNumberType getType() {
		return type;
	}

	public void setType(PersonalNumberType type) {
		this.type = type;
	}

	public int getService() {
		return service;
	}

	public void setService(int service) {
		this.service = service;
	}

	public Short getServiceTypeId() {
		return serviceTypeId;
	}

	public void setServiceTypeId(Short serviceTypeId) {
		this.serviceTypeId = serviceTypeId;
	}

	public ru.torteza.service.comission.Commission getCommission() {
		return commission;
	}

	public void setCommission(ru.torteza.service.comission.Commission commission) {
		this.commission = commission;
	}

	@Override
	public String toString() {
		return "PersonalNumber[number=" + number + ", type=" + type + ", service=" + service + ", serviceTypeId=" + serviceTypeId + ", commission=" + commission + "]";
	}
}
