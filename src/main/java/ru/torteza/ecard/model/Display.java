package ru.torteza.ecard.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What is shown of a transport card. Lists are null when the card has no such parameters.
 */
public class Display implements Serializable {
	private static final long serialVersionUID = 1L;

	private TransportCardType transportCardType;
	private List<BooleanParameter> booleanParameter;
	private List<NumericParameter> numericParameter;
	private List<CompoundParameter> compoundParameter;
	private List<AmountParameter> amountParameter;
	private NumericParameter discountPercent;
	private List<DateTimeParameter> dateTimeParameter;

	public TransportCardType getTransportCardType() {
		return transportCardType;
	}

	public void setTransportCardType(TransportCardType transportCardType) {
		this.transportCardType = transportCardType;
	}

	/**
	 * Lists are returned as held, not copied; a later add shows up in a list obtained earlier.
	 */
	public List<BooleanParameter> getBooleanParameter() {
		return booleanParameter;
	}

	public void addBooleanParameter(BooleanParameter p) {
		booleanParameter = add(booleanParameter, p);
	}

	public List<NumericParameter> getNumericParameter() {
		return numericParameter;
	}

	public void addNumericParameter(NumericParameter p) {
		numericParameter = add(numericParameter, p);
	}

	public List<CompoundParameter> getCompoundParameter() {
		return compoundParameter;
	}

	public void addCompoundParameter(CompoundParameter p) {
		compoundParameter = add(compoundParameter, p);
	}

	public List<AmountParameter> getAmountParameter() {
		return amountParameter;
	}

	public void addAmountParameter(AmountParameter p) {
		amountParameter = add(amountParameter, p);
	}

	/** Null when the card has no discount */
	public NumericParameter getDiscountPercent() {
		return discountPercent;
	}

	/**
	 * A single value; a second call replaces the first.
	 */
	public void setDiscountPercent(NumericParameter discountPercent) {
		this.discountPercent = discountPercent;
	}

	public List<DateTimeParameter> getDateTimeParameter() {
		return dateTimeParameter;
	}

	public void addDateTimeParameter(DateTimeParameter p) {
		dateTimeParameter = add(dateTimeParameter, p);
	}

	/**
	 * The list is created on the first add, so every getter returns null until something is added.
	 */
	private static <T> List<T> add(List<T> list, T p) {
		List<T> l = list == null ? new ArrayList<T>() : list;
		l.add(p);
		return l;
	}

	@Override
	public String toString() {
		return "Display[type=" + transportCardType + ", numeric=" + numericParameter + ", amount=" + amountParameter
				+ ", boolean=" + booleanParameter + ", compound=" + compoundParameter + ", discount=" + discountPercent
				+ ", dates=" + dateTimeParameter + "]";
	}
}
