package ru.torteza.app.session;

import java.io.Serializable;

import ru.torteza.cash.Sum;

/**
 * Карта возврата сдачи, выданная по платежу: пин-код, по которому клиент получит сдачу,
 * и номинал сдачи.
 */
public class CashBackCard implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String pincode;
	private final Sum nominal;

	public CashBackCard(String pincode, Sum nominal) {
		this.pincode = pincode;
		// A null nominal becomes an empty Sum, so getNominal never returns null.
		this.nominal = nominal == null ? new Sum() : nominal;
	}

	/** @return пин-код карты */
	public String getPincode() {
		return pincode;
	}

	/** @return номинал (сумма сдачи) */
	public Sum getNominal() {
		return nominal;
	}

	@Override
	public String toString() {
		// Only the nominal is printed, not the pin code.
		return "CashBackCard[" + nominal + "]";
	}
}
