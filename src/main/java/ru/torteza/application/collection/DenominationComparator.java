package ru.torteza.application.collection;

import java.io.Serializable;
import java.util.Comparator;

import ru.torteza.hardware.currency.Denomination;

/**
 * Порядок номиналов в отчетах: по валюте, затем по возрастанию номинала, монеты раньше купюр
 * того же номинала; null - в конце.
 */
public class DenominationComparator implements Comparator<Denomination>, Serializable {

	private static final long serialVersionUID = 1L;

	@Override
	public int compare(Denomination d1, Denomination d2) {
		if (d1 == d2) {
			return 0;
		}
		if (d1 == null) {
			return 1;
		}
		if (d2 == null) {
			return -1;
		}
		int c = String.valueOf(d1.getCurrency()).compareTo(String.valueOf(d2.getCurrency()));
		if (c == 0) {
			c = Long.compare(d1.getNominal(), d2.getNominal());
		}
		if (c == 0) {
			c = Boolean.compare(!d1.isCoin(), !d2.isCoin());
		}
		return c;
	}
}
