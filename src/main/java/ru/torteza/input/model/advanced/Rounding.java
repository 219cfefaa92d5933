package ru.torteza.input.model.advanced;

/**
 * How a calculated sum to put in is rounded up: not at all, to whole units, or to the smallest
 * note or coin accepted.
 */
public enum Rounding {
	/**
	 * This is passed to AdvancedCommissionCalculator.calculateIncomeSum to say how the income is
	 * rounded up.
	 */
	NONE, INTEGER, NOMINAL
}
