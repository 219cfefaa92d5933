package ru.torteza.input.model;

/**
 * The fee a provider takes above the payment, put by a scenario into the data context under
 * "#fee-sum": the commission's {@link ru.torteza.service.comission.FeeSum} under the input model's name.
 */
public class FeeSum extends ru.torteza.service.comission.FeeSum {

	private static final long serialVersionUID = 1L;

	/**
	 * Passes all values to the commission FeeSum and adds nothing.
	 */
	public FeeSum(Integer fee, String feeName, Double feePercent) {
		super(fee, feeName, feePercent);
	}
}
