package ru.torteza.payout;

import ru.torteza.hardware.currency.Cash;

/**
 * Итог выдачи: выданные купюры.
 */
public class PayoutResult {

	private final Cash totals;

	/**
	 * Totals hold only the notes actually given, which may be fewer than planned.
	 */
	public PayoutResult(Cash totals) {
		this.totals = totals;
	}

	public Cash getTotals() {
		return totals;
	}

	@Override
	public String toString() {
		return "PayoutResult" + totals;
	}
}
