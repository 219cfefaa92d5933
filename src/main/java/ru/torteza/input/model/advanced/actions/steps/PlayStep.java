package ru.torteza.input.model.advanced.actions.steps;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.Step;

/**
 * Plays a sound file.
 */
public class PlayStep implements Step {

	private final String file;

	public PlayStep(String file) {
		this.file = file;
	}

	@Override
	public boolean execute(ActionContext ctx) {
		ctx.getEnvironment().play(file);
		// Returns true as soon as play returns, so the next step follows without waiting on a
		// listener.
		return true;
	}

	@Override
	public String toString() {
		return "play " + file;
	}
}
