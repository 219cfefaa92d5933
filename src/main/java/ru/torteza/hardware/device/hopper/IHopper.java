package ru.torteza.hardware.device.hopper;

import java.io.IOException;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;

/**
 * Устройство выдачи монет.
 */
public interface IHopper {

	/** Выдаёт сдачу; результат приходит слушателю операции */
	void payout(PayoutOperation operation) throws HopperException, IOException;

	/** В хоппер загружены монеты */
	void add(CashUnit cu, int count) throws HopperException, IOException;

	/**
	 * Опустошает хоппер.
	 *
	 * @param listener слушатель
	 * @param where    1 - выдать наверх (в лоток), 0 - сбросить вниз (в нижнюю кассету)
	 * @param keeper   монеты, которые лежат в хоппере
	 */
	void clear(DispenseAdapter listener, int where, Keeper keeper) throws HopperException, IOException;

	/** @return умеет ли хоппер сбрасывать лишние монеты в нижнюю кассету */
	boolean isFlowDownSupported();

	/**
	 * Сбрасывает в нижнюю кассету монеты сверх желаемого наличия.
	 *
	 * @param target желаемое наличие монет в хоппере
	 */
	void flowDownCoins(Keeper target, DispenseAdapter listener) throws HopperException, IOException;
}
