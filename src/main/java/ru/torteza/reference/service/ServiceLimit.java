package ru.torteza.reference.service;

import java.io.Serializable;
import ru.torteza.cash.Sum;

/**
 * Ограничения суммы для способа оплаты услуги.
 */
public class ServiceLimit implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * minSum and maxSum may be null when unset. Nothing here checks that minSum does not exceed
	 * maxSum.
	 */
	private int paymentSchema;
	private Sum minSum;
	private Sum maxSum;

	public int getPaymentSchema() {
		return paymentSchema;
	}

	public void setPaymentSchema(int paymentSchema) {
		this.paymentSchema = paymentSchema;
	}

	public Sum getMinSum() {
		return minSum;
	}

	public void setMinSum(Sum minSum) {
		this.minSum = minSum;
	}

	public Sum getMaxSum() {
		return maxSum;
	}

	public void setMaxSum(Sum maxSum) {
		this.maxSum = maxSum;
	}

	@Override
	public String toString() {
		return "ServiceLimit[paymentSchema=" + paymentSchema + ", minSum=" + minSum + ", maxSum=" + maxSum + "]";
	}
}
