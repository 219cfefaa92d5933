package ru.torteza.input.model.field.numeric;

/**
 * A closed range of numbers.
 */
public class Range {

	private final float begin;
	private final float end;

	public Range(float begin, float end) {
		this.begin = begin;
		this.end = end;
	}

	public float getBegin() {
		return begin;
	}

	public float getEnd() {
		return end;
	}

	/**
	 * Both ends are included. A begin above the end contains nothing, and NaN is never inside.
	 */
	public boolean contains(float value) {
		return value >= begin && value <= end;
	}

	@Override
	public String toString() {
		return "[" + begin + ", " + end + "]";
	}
}
