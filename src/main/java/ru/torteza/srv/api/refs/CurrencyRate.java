package ru.torteza.srv.api.refs;

import java.io.Serializable;

/**
 * Курс валюты к основной валюте автомата.
 */
public class CurrencyRate implements Serializable {

	private static final long serialVersionUID = 1L;

	private String currency;
	/**
	 * This is a double, so products with it can carry binary rounding error.
	 */
	private double rate;

	public CurrencyRate() {
	}

	public String getCurrency() {
		return currency;
	}

	public double getRate() {
		return rate;
	}

	@Override
	public String toString() {
		return "CurrencyRate[currency=" + currency + ", rate=" + rate + "]";
	}
}
