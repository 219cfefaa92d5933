package ru.torteza.srv.connector.ws.stub;

import java.io.Serializable;

/**
 * Ответ сервера на начисление бонуса: начисленный бонус и баланс (в копейках).
 */
public class BonusResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * No setters: both values come only from the two-argument constructor, or stay 0 after the
	 * empty one.
	 */
	private int bonus;
	private int balance;

	public BonusResult() {
	}

	public BonusResult(int bonus, int balance) {
		this.bonus = bonus;
		this.balance = balance;
	}

	public int getBonus() {
		return bonus;
	}

	public int getBalance() {
		return balance;
	}

	@Override
	public String toString() {
		return "BonusResult[bonus=" + bonus + ", balance=" + balance + "]";
	}
}
