package ru.torteza.input.model.advanced.actions.steps;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.Step;

/**
 * Puts an element into the data: its value is the text with "${key}" replaced by values of the
 * data, or, for a value starting with '$', the attribute of the environment; a null value removes
 * the key.
 */
public class SetValueStep implements Step {

	private final String key;
	private final String title;
	private final String value;
	private final int flags;

	public SetValueStep(String key, String title, String value, int flags) {
		this.key = key;
		this.title = title;
		this.value = value;
		this.flags = flags;
	}

	@Override
	public boolean execute(ActionContext ctx) {
		if (value == null) {
			ctx.getData().remove(key);
		} else if (value.startsWith("$") && !value.startsWith("${")) {
			InputElement ie = ctx.getEnvironment().getValue(value);
			// An attribute the environment doesn't have leaves the data as it was; the key is
			// neither set nor removed.
			if (ie != null) {
				InputElement copy = new InputElement(ie);
				// The element takes this step's key and gains its flags; the title stays that of
				// the attribute.
				copy.setKey(key);
				copy.addFlag(flags);
				ctx.getData().put(key, copy);
			}
		} else {
			String v = ContextHelper.substitute(value, ctx.getData());
			ctx.getData().put(key, new InputElement(key, title == null ? key : title, v, flags));
		}
		// True lets the action go on with its next step.
		return true;
	}

	@Override
	public String toString() {
		return "set " + key + "=" + value;
	}
}
