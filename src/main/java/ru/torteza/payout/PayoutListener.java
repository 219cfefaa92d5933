package ru.torteza.payout;

import java.util.List;

import ru.torteza.hardware.currency.Sum;

/**
 * Слушатель выдачи купюр.
 */
public interface PayoutListener {

	/** Ход выдачи: суммы, выданные по шагам */
	void onProgress(List<Sum> sums);

	/** Выдача закончена */
	void onResult(PayoutResult result);
}
