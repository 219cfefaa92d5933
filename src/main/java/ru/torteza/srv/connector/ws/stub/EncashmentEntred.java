package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Строка серверной инкассации: единица денег, валюта и количество.
 */
public class EncashmentEntred implements Serializable {

	private static final long serialVersionUID = 1L;

	private short idMoneyUnit;
	private String currency;
	/**
	 * A short holds -32768..32767. Casting a larger int count wraps silently: 40000 becomes
	 * -25536.
	 */
	private short amount;

	public EncashmentEntred() {
	}

	public short getIdMoneyUnit() {
		return idMoneyUnit;
	}

	public void setIdMoneyUnit(short idMoneyUnit) {
		this.idMoneyUnit = idMoneyUnit;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public short getAmount() {
		return amount;
	}

	public void setAmount(short amount) {
		this.amount = amount;
	}

	@Override
	public String toString() {
		return "EncashmentEntred[idMoneyUnit=" + idMoneyUnit + ", currency=" + currency + ", amount=" + amount + "]";
	}
}
