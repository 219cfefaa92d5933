package ru.torteza.storage.cash;

import ru.torteza.hardware.currency.Cash;

/**
 * Перемещение купюр между кассетами (например, отбраковка при выдаче).
 */
public class Transfer {

	private final int boxFrom;
	private final int boxTo;
	/**
	 * Store reads the per-denomination map from this. The box numbers are indexes into Store's
	 * array and are not range-checked.
	 */
	private final Cash counts;

	public Transfer(int boxFrom, int boxTo, Cash counts) {
		this.boxFrom = boxFrom;
		this.boxTo = boxTo;
		this.counts = counts;
	}

	public int getBoxFrom() {
		return boxFrom;
	}

	public int getBoxTo() {
		return boxTo;
	}

	public Cash getCounts() {
		return counts;
	}

	@Override
	public String toString() {
		return "Transfer[" + boxFrom + " -> " + boxTo + ": " + counts + "]";
	}
}
