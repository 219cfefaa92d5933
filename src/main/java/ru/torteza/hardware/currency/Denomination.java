package ru.torteza.hardware.currency;

import java.io.Serializable;
import java.util.Objects;

/**
 * Номинал купюры (монеты) в валюте.
 */
public class Denomination implements Serializable, Comparable<Denomination> {

	private static final long serialVersionUID = 1L;

	private final String currency;
	private final int nominal;
	private final boolean coin;

	public Denomination(String currency, int nominal, boolean coin) {
		this.currency = currency;
		this.nominal = nominal;
		this.coin = coin;
	}

	public String getCurrency() {
		return currency;
	}

	/**
	 * @return номинал в основных единицах валюты (рублях). Тип long, а не int: вызывающие передают его
	 *         в {@code new ru.torteza.cash.Sum(...)}, где целое int - это копейки, а long/double - рубли.
	 */
	public long getNominal() {
		return nominal;
	}

	public boolean isCoin() {
		return coin;
	}

	/** Сначала валюта, затем номинал */
	@Override
	public int compareTo(Denomination o) {
		// A null currency compares as the text "null". Nominal and then the coin flag break ties,
		// so a 10 bill and a 10 coin stay distinct keys.
		int c = String.valueOf(currency).compareTo(String.valueOf(o.currency));
		if (c == 0) {
			c = Integer.compare(nominal, o.nominal);
		}
		if (c == 0) {
			c = Boolean.compare(coin, o.coin);
		}
		return c;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Denomination)) {
			return false;
		}
		Denomination d = (Denomination) obj;
		return nominal == d.nominal && coin == d.coin && Objects.equals(currency, d.currency);
	}

	@Override
	public int hashCode() {
		return Objects.hash(currency, nominal, coin);
	}

	@Override
	public String toString() {
		// The coin flag is not shown, so a 10 bill and a 10 coin print alike.
		return nominal + " " + currency;
	}
}
