/*
 * Mutable transaction model: the PaymentData entries for one service id, the distribution type,
 * and a computed total.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;

import ru.torteza.cash.Sum;

/**
 * Текущая транзакция. В сумме содержит коллекцию {@link PaymentData}
 * 
 */
public class Payments {

	private List<PaymentData> payments;

	private int idService;

	private String distributionType;

	public List<PaymentData> getPayments() {
		return payments;
	}

	public void setPayments(List<PaymentData> payments) {
		this.payments = payments;
	}

	public int getIdService() {
		return idService;
	}

	public void setIdService(int idService) {
		this.idService = idService;
	}

	public String getDistributionType() {
		return distributionType;
	}

	public void setDistributionType(String distributionType) {
		this.distributionType = distributionType;
	}

	/**
	 * Starts from Sum(0) and adds each entry's sum in list order; for example, entries of 100 and
	 * 50 give 150. Commission sums are not included. If the list was never set, the loop over null
	 * throws a NullPointerException.
	 */
	public Sum getSum() {
		Sum result = new Sum(0);
		for (PaymentData p : payments) {
			result = result.add(p.getSum());
		}
		return result;
	}

	@Override
	public String toString() {
		return "Payments[payments=" + payments + ", idService=" + idService + ", distributionType="
				+ distributionType + ']';
	}

}
