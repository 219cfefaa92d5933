package ru.torteza.cash.unit;

import java.io.Serializable;

import ru.torteza.cash.Sum;

/**
 * Карта возврата сдачи (cash back card): пин-код и номинал (остаток), который клиент вносит в
 * счёт оплаты, и номер операции сервера, активировавшей карту.
 */
public class CashBackCard implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Set only by the constructor; there is no setter.
	 */
	private long pincode;
	private Sum nominal;
	private int ref;

	/** Пустая карта: номинал и ссылку задаёт активация */
	public CashBackCard() {
		this(0, new Sum());
	}

	public CashBackCard(long pincode, Sum nominal) {
		this.pincode = pincode;
		// Null becomes an empty sum, so getNominal never returns null.
		this.nominal = nominal == null ? new Sum() : nominal;
	}

	public long getPincode() {
		return pincode;
	}

	public Sum getNominal() {
		return nominal;
	}

	public void setNominal(Sum nominal) {
		this.nominal = nominal == null ? new Sum() : nominal;
	}

	/** @return номер операции активации */
	public int getRef() {
		return ref;
	}

	public void setRef(int ref) {
		this.ref = ref;
	}

	@Override
	public String toString() {
		// The pin code is left out of the string.
		return "CashBackCard[" + nominal + ", ref=" + ref + "]";
	}
}
