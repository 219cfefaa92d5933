package ru.torteza.cash.manager.observer;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;

/**
 * Наблюдатель за кошельком текущего платежа.
 */
public interface KeeperObserver {

	/**
	 * Кошелёк изменился.
	 *
	 * @param keeper кошелёк
	 * @param sum    только что внесённая сумма
	 */
	void update(Keeper keeper, Sum sum);

	/** Клиент пытается внести больше, чем нужно */
	void notifyNoMoreNeed();
}
