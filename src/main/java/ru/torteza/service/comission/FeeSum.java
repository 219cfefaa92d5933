package ru.torteza.service.comission;

import java.io.Serializable;

/**
 * Сбор поставщика сверх суммы платежа: фиксированная часть в копейках, название и процент от суммы.
 */
public class FeeSum implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed types, so null means not set, which differs from 0. Unboxing a null value throws
	 * NullPointerException.
	 */
	private Integer fee;
	/**
	 * fee is in kopecks, so 1500 is 15 roubles. feePercent is stored with no range check.
	 */
	private String feeName;
	private Double feePercent;

	public FeeSum() {
	}

	public FeeSum(Integer fee, String feeName, Double feePercent) {
		this.fee = fee;
		this.feeName = feeName;
		this.feePercent = feePercent;
	}

	public Integer getFee() {
		return fee;
	}

	public void setFee(Integer fee) {
		this.fee = fee;
	}

	public String getFeeName() {
		return feeName;
	}

	public void setFeeName(String feeName) {
		this.feeName = feeName;
	}

	public Double getFeePercent() {
		return feePercent;
	}

	public void setFeePercent(Double feePercent) {
		this.feePercent = feePercent;
	}

	@Override
	public String toString() {
		return "FeeSum[fee=" + fee + ", feeName=" + feeName + ", feePercent=" + feePercent + "]";
	}
}
