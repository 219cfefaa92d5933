package ru.torteza.input.model.field.selector.custom;

import ru.torteza.input.model.field.ScreenSequence;

/**
 * Custom data of a selector item that opens a nested sequence of screens.
 */
public class SequenceCustomData {

	private final ScreenSequence screenSequence;

	/**
	 * The nested sequence is kept as given, and its setters can still change it.
	 */
	public SequenceCustomData(ScreenSequence screenSequence) {
		this.screenSequence = screenSequence;
	}

	public ScreenSequence getScreenSequence() {
		return screenSequence;
	}

	@Override
	public String toString() {
		return "SequenceCustomData{" + screenSequence + "}";
	}
}
