package ru.torteza.cash.manager;

import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

/**
 * Хранилище наличных текущей сессии, через которое устройства приёма спрашивают разрешение
 * принять купюру и сообщают о принятых деньгах.
 */
public interface SessionCashStorage {

	/** @return true, если единицу можно принять */
	boolean cashPermit(CashUnit cashUnit);

	/** @return true, если сумму можно принять */
	boolean sumPermit(Sum sum);

	/** Принята карта возврата сдачи */
	void addCbc(CashBackCard cbc);

	/** Принята денежная единица */
	void addCash(CashUnit moneyUnit);

	Sum getCurrentSum();

	Sum getMaximumSum();

	/** @return сколько ещё можно принять */
	Sum getAllowedSum();
}
