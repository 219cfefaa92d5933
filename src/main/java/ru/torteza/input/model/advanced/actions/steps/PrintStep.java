package ru.torteza.input.model.advanced.actions.steps;

import ru.torteza.input.model.advanced.Printer;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.Step;
import ru.torteza.input.model.advanced.actions.hdw.HardwareException;

/**
 * Prints the template with the data.
 */
public class PrintStep implements Step {

	private final String template;

	public PrintStep(String template) {
		this.template = template;
	}

	@Override
	public boolean execute(ActionContext ctx) throws HardwareException {
		Printer p = ctx.getEnvironment().getHardwareApi().getPrinter();
		// A missing printer throws, and ActionContext turns that into a failed action with the
		// error shown.
		if (p == null) {
			throw new HardwareException("No printer");
		}
		// The template gets the action's data context as it stands at this step.
		p.printCustom(template, ctx.getData());
		return true;
	}

	@Override
	public String toString() {
		return "print " + template;
	}
}
