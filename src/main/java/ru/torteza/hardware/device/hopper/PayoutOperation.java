package ru.torteza.hardware.device.hopper;

/**
 * Выдача сдачи: сумма, внесённая клиентом сумма и слушатель выдачи.
 */
public class PayoutOperation {

	/**
	 * Both amounts are in kopecks.
	 */
	private final int sum;
	private final int income;
	private final DispenseAdapter listener;

	/**
	 * @param sum      сумма сдачи в копейках
	 * @param income   внесённая сумма в копейках
	 * @param listener слушатель
	 */
	public PayoutOperation(int sum, int income, DispenseAdapter listener) {
		this.sum = sum;
		this.income = income;
		// A null listener is replaced with a fresh DispenseAdapter, so getListener never returns
		// null.
		this.listener = listener == null ? new DispenseAdapter() : listener;
	}

	public int getSum() {
		return sum;
	}

	public int getIncome() {
		return income;
	}

	public DispenseAdapter getListener() {
		return listener;
	}

	@Override
	public String toString() {
		return "PayoutOperation[sum=" + sum + ", income=" + income + "]";
	}
}
