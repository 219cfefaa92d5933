/*
 * String constants naming how a pack's total sum is spread across its payments.
 */
package ru.torteza.module;

public class SumDistributionType {
	public static final String DEFAULT = "default";
	public static final String CONSISTENT = "consistent";
	public static final String UNIFORM = "uniform";
}
