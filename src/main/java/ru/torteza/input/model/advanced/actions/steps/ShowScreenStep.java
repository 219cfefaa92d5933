package ru.torteza.input.model.advanced.actions.steps;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.Step;

/**
 * Ends the action by showing the screen with the id ("${key}" takes it from the data), or
 * "exit", "previous", "pay"; the data of the action becomes the data of the scenario.
 */
public class ShowScreenStep implements Step {

	private final String target;

	public ShowScreenStep(String target) {
		this.target = target;
	}

	public String getTarget() {
		return target;
	}

	@Override
	public boolean execute(ActionContext ctx) {
		// The target is substituted at run time, so "${next}" shows the screen whose id is stored
		// under next.
		ctx.getEnvironment().showScreen(ContextHelper.substitute(target, ctx.getData()), ctx.getData());
		// False ends the action; no step after this one runs.
		return false;
	}

	@Override
	public String toString() {
		return "show " + target;
	}
}
