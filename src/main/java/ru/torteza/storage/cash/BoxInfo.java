package ru.torteza.storage.cash;

import java.io.Serializable;

/**
 * Описание кассеты диспенсера: тип (3 - кассета выдачи, 4 - кассета отбраковки) и ёмкость.
 */
public class BoxInfo implements Serializable {

	/**
	 * Saved inside each Box in the store file.
	 */
	private static final long serialVersionUID = 1L;

	/** кассета выдачи */
	public static final int DISPENSE = 3;
	/** кассета отбраковки (reject) */
	public static final int REJECT = 4;

	private final int type;
	private final int capacity;

	public BoxInfo(int type, int capacity) {
		this.type = type;
		this.capacity = capacity;
	}

	public int getType() {
		return type;
	}

	public int getCapacity() {
		return capacity;
	}

	@Override
	public String toString() {
		// Any type other than REJECT, including unknown values, prints as "dispense".
		return (type == REJECT ? "reject" : "dispense") + ", capacity " + capacity;
	}
}
