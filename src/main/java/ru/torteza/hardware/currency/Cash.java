package ru.torteza.hardware.currency;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * Набор купюр: сколько купюр каждого номинала.
 */
public class Cash implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Entries are sorted by Denomination order: currency, then nominal, then the coin flag.
	 */
	private final Map<Denomination, Integer> counts = new TreeMap<Denomination, Integer>();

	public Cash() {
	}

	public Cash(Map<Denomination, Integer> counts) {
		if (counts != null) {
			for (Map.Entry<Denomination, Integer> e : counts.entrySet()) {
				add(e.getKey(), e.getValue());
			}
		}
	}

	/** @return номинал купюры */
	public static Denomination getBill(String currency, int nominal) {
		return new Denomination(currency, nominal, false);
	}

	/** @return номинал монеты */
	public static Denomination getCoin(String currency, int nominal) {
		return new Denomination(currency, nominal, true);
	}

	/** Добавляет count купюр; отрицательное количество убирает их */
	public synchronized void add(Denomination d, int count) {
		Integer old = counts.get(d);
		// A count never goes below zero. Removing more than is held drops the entry, e.g. 2 held
		// minus 5 leaves none.
		int value = (old == null ? 0 : old) + count;
		if (value <= 0) {
			counts.remove(d);
		} else {
			counts.put(d, value);
		}
	}

	public synchronized void add(Cash cash) {
		// getCounts returns a copy, so adding a Cash to itself doubles it without a concurrent
		// modification.
		for (Map.Entry<Denomination, Integer> e : cash.getCounts().entrySet()) {
			add(e.getKey(), e.getValue());
		}
	}

	public synchronized Map<Denomination, Integer> getCounts() {
		return Collections.unmodifiableMap(new TreeMap<Denomination, Integer>(counts));
	}

	/** @return сумма купюр в валюте currency */
	public synchronized Sum getTotal(String currency) {
		long total = 0;
		for (Map.Entry<Denomination, Integer> e : counts.entrySet()) {
			if (e.getKey().getCurrency() != null && e.getKey().getCurrency().equals(currency)) {
				// Summed in long to avoid int overflow, and only entries in the given currency
				// count. For example, 3 × 500 and 2 × 100 give 1700.
				total += (long) e.getKey().getNominal() * e.getValue();
			}
		}
		return new Sum((double) total, currency);
	}

	public synchronized boolean isEmpty() {
		return counts.isEmpty();
	}

	@Override
	public synchronized String toString() {
		return counts.toString();
	}
}
