package ru.torteza.hardware.device.hopper;

import java.util.Map;

import ru.torteza.cash.unit.CashUnit;

/**
 * Решает, можно ли выдать сдачу набором монет.
 */
public interface PayoutManager {

	/**
	 * @param set       монеты к выдаче
	 * @param sumPayout сумма сдачи
	 * @param sumIncome внесённая сумма
	 */
	boolean canGive(Map<CashUnit, Integer> set, int sumPayout, int sumIncome);
}
