package ru.torteza.cards.v2.module;

/**
 * Hears about {@link EmergencyEvent}s.
 */
public interface EmergencyEventListener {
	/**
	 * The message adds detail to the event for staff.
	 */
	void onProblem(EmergencyEvent event, String message);
}
