package ru.torteza.input.model.advanced.actions.request;

/**
 * Gets a track read from a magnetic card, or null when none was read.
 */
public interface CardRequestListener {

	/**
	 * CardTrackStep cancels the action on null and resumes it otherwise.
	 */
	void onResult(String track);
}
