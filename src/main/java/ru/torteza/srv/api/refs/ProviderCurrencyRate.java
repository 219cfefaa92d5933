package ru.torteza.srv.api.refs;

import java.io.Serializable;

/**
 * Курс валюты для провайдера.
 */
public class ProviderCurrencyRate implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Nothing here enforces one entry per pair of idProvider and currency.
	 */
	private int idProvider;
	private String currency;
	private double rate;

	public ProviderCurrencyRate() {
	}

	public int getIdProvider() {
		return idProvider;
	}

	public String getCurrency() {
		return currency;
	}

	public double getRate() {
		return rate;
	}

	@Override
	public String toString() {
		return "ProviderCurrencyRate[idProvider=" + idProvider + ", currency=" + currency + ", rate=" + rate + "]";
	}
}
