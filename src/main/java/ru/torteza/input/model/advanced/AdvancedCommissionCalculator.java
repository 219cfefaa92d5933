package ru.torteza.input.model.advanced;

/**
 * Works out the sum to put in so that the given sum reaches the provider.
 */
public interface AdvancedCommissionCalculator {

	/** The income (main units) for the outcome (main units), rounded as asked. */
	Double calculateIncomeSum(Double outcome, Rounding rounding);
}
