package ru.torteza.input.model.advanced.actions;

/**
 * One step of an action. A step that ends at once returns true and the next step runs; a step
 * that waits (a request, a card, a dialog) returns false and later calls
 * {@link ActionContext#resume()} to go on, or ends the action itself (by showing a screen or an
 * error).
 */
public interface Step {

	/**
	 * When this returns false, control passes to the step, and nothing more runs until it resumes.
	 */
	boolean execute(ActionContext context) throws Exception;
}
