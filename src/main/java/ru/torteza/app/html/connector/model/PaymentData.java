/*
 * Mutable holder for one payment in a transaction: the input fields, the paid sum and the
 * commission sum. Payments groups several of these into one transaction.
 */
package ru.torteza.app.html.connector.model;

import java.util.List;

import ru.torteza.cash.Sum;
import ru.torteza.input.model.InputElement;

public class PaymentData {

	private List<InputElement> data;

	private Sum sum;

	/**
	 * The letter after "sum" in this name is Cyrillic, so any text or reflective lookup of it must
	 * use that exact spelling.
	 */
	private Sum sumСomm;

	public List<InputElement> getData() {
		return data;
	}

	public void setData(List<InputElement> data) {
		this.data = data;
	}

	public Sum getSum() {
		return sum;
	}

	public void setSum(Sum sum) {
		this.sum = sum;
	}

	public Sum getSumСomm() {
		return sumСomm;
	}

	public void setSumСomm(Sum sumСomm) {
		this.sumСomm = sumСomm;
	}

	@Override
	public String toString() {
		// Only data and sum are printed; the commission sum is left out.
		return "PaymentData[data=" + data + ",sum=" + sum + ']';
	}

}
