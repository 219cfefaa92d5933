package ru.torteza.storage.cash;

/**
 * Номер кассеты диспенсера.
 */
public class BoxId {

	private final short boxNumber;

	public BoxId(int boxNumber) {
		this.boxNumber = (short) boxNumber;
	}

	public short getBoxNumber() {
		return boxNumber;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof BoxId && ((BoxId) obj).boxNumber == boxNumber;
	}

	@Override
	public int hashCode() {
		// Matches equals. Because the number is narrowed to short, BoxId(65536) equals BoxId(0).
		return boxNumber;
	}

	@Override
	public String toString() {
		return "box " + boxNumber;
	}
}
