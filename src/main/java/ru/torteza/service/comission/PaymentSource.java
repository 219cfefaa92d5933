package ru.torteza.service.comission;

import java.io.Serializable;

/**
 * Источник средств платежа.
 */
public class PaymentSource implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A short id, so values are limited to -32768..32767.
	 */
	private short id;
	private String name;
	/**
	 * The currency is a plain string and is not validated.
	 */
	private String currency;

	public short getId() {
		return id;
	}

	public void setId(short id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@Override
	public String toString() {
		return "PaymentSource[id=" + id + ", name=" + name + ", currency=" + currency + "]";
	}
}
