package ru.torteza.pos;

/**
 * Задание оплаты картой: сумма в копейках, валюта, слушатели результата и событий.
 */
public class CashlessOperation {

	/**
	 * The sum is in kopecks as an int, so the largest amount is 2147483647, or 21 474 836.47 rub.
	 */
	private final int sum;
	private final String currency;
	private final PosResultListener resultListener;
	private final PosEventListener eventListener;

	/**
	 * @param eventListener слушатель событий, null - терминал ведет клиента сам
	 */
	public CashlessOperation(int sum, String currency, PosResultListener resultListener, PosEventListener eventListener) {
		// The result listener is mandatory and null throws IllegalArgumentException. A null event
		// listener means the terminal guides the client itself.
		if (resultListener == null) {
			throw new IllegalArgumentException("Нуждаюсь в слушателе результата");
		}
		this.sum = sum;
		this.currency = currency;
		this.resultListener = resultListener;
		this.eventListener = eventListener;
	}

	public int getSum() {
		return sum;
	}

	public String getCurrency() {
		return currency;
	}

	public PosResultListener getResultListener() {
		return resultListener;
	}

	public PosEventListener getEventListener() {
		return eventListener;
	}

	@Override
	public String toString() {
		return "CashlessOperation[sum=" + sum + ", currency=" + currency + "]";
	}
}
