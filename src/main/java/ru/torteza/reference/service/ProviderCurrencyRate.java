package ru.torteza.reference.service;

import java.io.Serializable;

/**
 * Курс валюты к валюте системы для одной услуги.
 */
public class ProviderCurrencyRate implements Serializable {

	private static final long serialVersionUID = 1L;

	private int serviceId;
	private String currency;
	private double rate;

	public int getServiceId() {
		return serviceId;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public double getRate() {
		return rate;
	}

	public void setRate(double rate) {
		this.rate = rate;
	}

	@Override
	public String toString() {
		return "ProviderCurrencyRate[serviceId=" + serviceId + ", currency=" + currency + ", rate=" + rate + "]";
	}
}
