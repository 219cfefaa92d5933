package ru.torteza.storage.cash;

import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import ru.torteza.hardware.currency.Denomination;

/**
 * Изъятие купюр из кассеты.
 */
public class Collection {

	private final int boxId;
	private final Map<Denomination, Integer> counts;
	/**
	 * The time this object was created, not the time the notes were physically removed.
	 */
	private final Date date = new Date();

	public Collection(int boxId, Map<Denomination, Integer> counts) {
		this.boxId = boxId;
		// A copy, so later changes to the caller's map do not affect it. counts must not be null.
		this.counts = Collections.unmodifiableMap(new TreeMap<Denomination, Integer>(counts));
	}

	public int getBoxId() {
		return boxId;
	}

	public Map<Denomination, Integer> getCounts() {
		return counts;
	}

	public Date getDate() {
		return date;
	}

	@Override
	public String toString() {
		return "Collection[box " + boxId + ": " + counts + "]";
	}
}
