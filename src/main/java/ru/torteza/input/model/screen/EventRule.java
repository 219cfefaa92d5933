package ru.torteza.input.model.screen;

/**
 * A rule of a screen: on the event with the code the screen sends the action.
 */
public class EventRule {

	private final int code;
	/**
	 * The action name sent when an event with this code happens.
	 */
	private final String action;

	public EventRule(int code, String action) {
		this.code = code;
		this.action = action;
	}

	public int getCode() {
		return code;
	}

	public String getAction() {
		return action;
	}

	public boolean matches(Event event) {
		// A null event matches no rule.
		return event != null && event.getCode() == code;
	}

	@Override
	public String toString() {
		return "EventRule{" + code + "->" + action + "}";
	}
}
