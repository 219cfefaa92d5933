package ru.torteza.input.model.screen;

/**
 * Something that happened outside a shown screen (for example a card was inserted: 0, or taken
 * away: 2); the event rules of the screen say what it does.
 */
public class Event {

	/**
	 * The code alone identifies the event; rules compare it with ==.
	 */
	private final int code;

	public Event(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		return "Event{" + code + "}";
	}
}
