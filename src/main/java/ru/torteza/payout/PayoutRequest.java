package ru.torteza.payout;

import ru.torteza.hardware.currency.Sum;

/**
 * Запрос выдачи купюр: сумма в валюте и стратегия подбора купюр ("greedy" - от большего номинала
 * к меньшему).
 */
public class PayoutRequest {

	private final Sum sum;
	private final String strategy;

	/**
	 * A null strategy is accepted. The currency of sum decides which notes are used.
	 */
	public PayoutRequest(Sum sum, String strategy) {
		this.sum = sum;
		this.strategy = strategy;
	}

	public Sum getSum() {
		return sum;
	}

	public String getStrategy() {
		return strategy;
	}

	@Override
	public String toString() {
		return "PayoutRequest[" + sum + ", " + strategy + "]";
	}
}
