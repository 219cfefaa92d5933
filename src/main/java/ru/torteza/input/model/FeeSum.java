package ru.torteza.input.model;

import java.io.Serializable;

/**
 * The fee a provider takes above the payment, put by a scenario into the data context under
 * "#fee-sum": a fixed fee in minor units, its name and a percent of the sum.
 */
public class FeeSum implements Serializable {

	private static final long serialVersionUID = 1L;

	private Integer fee;
	private String feeName;
	private Double feePercent;

	public FeeSum(Integer fee, String feeName, Double feePercent) {
		this.fee = fee;
		this.feeName = feeName;
		this.feePercent = feePercent;
	}

	public Integer getFee() {
		return fee;
	}

	public String getFeeName() {
		return feeName;
	}

	public Double getFeePercent() {
		return feePercent;
	}

	@Override
	public String toString() {
		return "FeeSum{fee=" + fee + ", feeName=" + feeName + ", feePercent=" + feePercent + "}";
	}
}
