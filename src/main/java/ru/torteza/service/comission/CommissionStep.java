package ru.torteza.service.comission;

import java.io.Serializable;
import ru.torteza.cash.Sum;

/**
 * Ступень комиссии: действует для сумм от sum; процент и фиксированная часть; источник оплаты (CASH, BANKCARD, BANKCARD_OTHER), пустой - любой.
 */
public class CommissionStep implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This is the inclusive lower bound used by Commission.findStep. A null value means the step
	 * has no lower bound and applies to any sum.
	 */
	private Sum sum;
	/**
	 * Expressed in percent, like Commission.percent: 1.5 means 1.5%.
	 */
	private double percentValue;
	private Sum fixedValue;
	/**
	 * Compared with equals, so the spelling and case must match the requested source exactly. Null
	 * or empty means any source.
	 */
	private String paymentSource;

	public CommissionStep() {
	}

	public CommissionStep(Sum sum, double percentValue, Sum fixedValue, String paymentSource) {
		this.sum = sum;
		this.percentValue = percentValue;
		this.fixedValue = fixedValue;
		this.paymentSource = paymentSource;
	}

	public Sum getSum() {
		return sum;
	}

	public void setSum(Sum sum) {
		this.sum = sum;
	}

	public double getPercentValue() {
		return percentValue;
	}

	public void setPercentValue(double percentValue) {
		this.percentValue = percentValue;
	}

	public Sum getFixedValue() {
		return fixedValue;
	}

	public void setFixedValue(Sum fixedValue) {
		this.fixedValue = fixedValue;
	}

	public String getPaymentSource() {
		return paymentSource;
	}

	public void setPaymentSource(String paymentSource) {
		this.paymentSource = paymentSource;
	}

	@Override
	public String toString() {
		return "CommissionStep[sum=" + sum + ", percentValue=" + percentValue + ", fixedValue=" + fixedValue + ", paymentSource=" + paymentSource + "]";
	}
}
