package ru.torteza.storage.cash;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import ru.torteza.hardware.currency.Denomination;

/**
 * Кассета диспенсера купюр: номер (он же место в хранилище), описание и сколько купюр каждого
 * номинала в ней лежит. Изменения сохраняет хранилище ({@link Store}), которому они передаются.
 */
public class Box implements Serializable {

	/**
	 * Boxes are serialized into the store file. Only id, boxInfo and counts are saved; the
	 * transient fields are not.
	 */
	private static final long serialVersionUID = 1L;

	private final short id;
	private final BoxInfo boxInfo;
	/**
	 * TreeMap keeps denominations sorted, so Denomination must be comparable.
	 */
	private final TreeMap<Denomination, Integer> counts = new TreeMap<Denomination, Integer>();
	/**
	 * Transient fields come back null after deserialization; attach recreates physicalBox.
	 */
	private transient PhysicalBox physicalBox = new PhysicalBox();
	private transient Store store;

	public Box(int id, BoxInfo boxInfo) {
		// The id is narrowed to short, so values outside that range wrap.
		this.id = (short) id;
		this.boxInfo = boxInfo;
	}

	void attach(Store store) {
		this.store = store;
		if (physicalBox == null) {
			physicalBox = new PhysicalBox();
		}
	}

	public short getId() {
		return id;
	}

	public BoxInfo getBoxInfo() {
		return boxInfo;
	}

	public PhysicalBox getPhysicalBox() {
		return physicalBox;
	}

	/** @return сколько купюр каждого номинала в кассете */
	public synchronized Map<Denomination, Integer> getCounts() {
		// Returns a copy made under the lock, so callers can iterate it while counts keep
		// changing.
		return Collections.unmodifiableMap(new TreeMap<Denomination, Integer>(counts));
	}

	public synchronized int getCount() {
		int n = 0;
		for (Integer c : counts.values()) {
			n += c;
		}
		return n;
	}

	/** Пополнение: в кассету положили count купюр номинала d */
	public void add(Denomination d, int count) {
		change(d, count);
		if (store != null) {
			// Listeners receive only this addition, not the new total.
			store.refilled(this, Collections.singletonMap(d, count));
		}
	}

	/**
	 * Опустошает кассету (инкассация). Слушатели хранилища узнают об инкассации, пока номиналы кассеты
	 * еще числятся в ней с нулем купюр. Если задан номинал, кассета заряжается count купюрами этого
	 * номинала (null - пустая).
	 *
	 * @param denomination номинал новой загрузки или null
	 * @param count        число купюр новой загрузки или null
	 * @param capacity     не используется, ёмкость задаёт описание кассеты; должен быть null или
	 *                     равен ей
	 */
	public void reset(Denomination denomination, Integer count, Integer capacity) {
		Map<Denomination, Integer> old;
		synchronized (this) {
			old = new TreeMap<Denomination, Integer>(counts);
			// Counts are zeroed, not cleared, so listeners still see the box's denominations, now
			// with zero notes. The old counts go into the Collection.
			counts.replaceAll((d, n) -> 0);
		}
		// A box not attached to a store fires no events and saves nothing.
		if (store != null) {
			store.collected(this, old);
		}
		synchronized (this) {
			// Cleared only after listeners have run. The save below then writes an empty box.
			counts.clear();
		}
		if (store != null) {
			store.save();
		}
		// A null denomination, null count, or count of 0 or less leaves the box empty. capacity is
		// never read.
		if (denomination != null && count != null && count > 0) {
			add(denomination, count);
		}
	}

	/** Изменяет число купюр без событий; отрицательное количество убирает их */
	synchronized void change(Denomination d, int count) {
		Integer old = counts.get(d);
		int value = (old == null ? 0 : old) + count;
		// A result of zero or below removes the denomination, so no negative count is ever stored.
		// Example: 5 notes minus 7 removes the entry.
		if (value <= 0) {
			counts.remove(d);
		} else {
			counts.put(d, value);
		}
	}

	@Override
	public synchronized String toString() {
		return "Box " + id + " (" + boxInfo + "): " + counts;
	}
}
