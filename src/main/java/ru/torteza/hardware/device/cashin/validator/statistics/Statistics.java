package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.Map;

import ru.torteza.hardware.device.DeviceClass;

/**
 * Статистика приёма купюр за период: число событий каждого вида.
 */
public class Statistics implements Serializable {

	private static final long serialVersionUID = 1L;

	private final DeviceClass deviceClass;
	private final Date from;
	private Date to;
	private final EnumMap<Event, Integer> counts = new EnumMap<Event, Integer>(Event.class);

	public Statistics(DeviceClass deviceClass, Date from) {
		this.deviceClass = deviceClass;
		this.from = from;
	}

	/**
	 * Package-private so that only StatisticStore changes the counts. A missing entry starts at 1.
	 */
	void add(Event event) {
		Integer c = counts.get(event);
		counts.put(event, c == null ? 1 : c + 1);
	}

	/**
	 * After this getTo is no longer null; addEvent never reaches a closed object, because the
	 * store swaps it out first.
	 */
	void close(Date to) {
		this.to = to;
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	/** @return начало периода */
	public Date getFrom() {
		return from;
	}

	/** @return конец периода (null, пока период не закрыт) */
	public Date getTo() {
		return to;
	}

	/**
	 * Events never counted give 0, not null.
	 */
	public int getCount(Event event) {
		Integer c = counts.get(event);
		return c == null ? 0 : c;
	}

	/**
	 * A read-only view: it shows later changes, but callers cannot change the counts through it.
	 */
	public Map<Event, Integer> getCounts() {
		return Collections.unmodifiableMap(counts);
	}

	@Override
	public String toString() {
		return "Statistics[" + deviceClass + ", " + from + " - " + to + ", " + counts + "]";
	}
}
