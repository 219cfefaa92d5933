package ru.torteza.input.model.advanced.actions.steps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.Step;

/**
 * Ends the action by opening another service with the values of the given keys.
 */
public class OpenServiceStep implements Step {

	private final short serviceId;
	private final List<String> keys;

	public OpenServiceStep(short serviceId, List<String> keys) {
		this.serviceId = serviceId;
		this.keys = keys;
	}

	@Override
	public boolean execute(ActionContext ctx) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		if (keys != null) {
			for (String k : keys) {
				// Keys that are absent from the data or hold null are left out of the params.
				if (ctx.getData().get(k) != null) {
					params.put(k, ctx.getData().get(k));
				}
			}
		}
		ctx.getEnvironment().openService(serviceId, params);
		// This step never calls resume itself, so the steps after it run only if something else
		// resumes the context.
		return false;
	}

	@Override
	public String toString() {
		return "open service " + serviceId;
	}
}
