package ru.torteza.input.model.advanced.actions;

import java.util.ArrayList;
import java.util.List;

/**
 * The actions of a scenario screen, in their order.
 */
public class ActionMap {

	private final List<Action> actions;

	public ActionMap() {
		this(new ArrayList<Action>());
	}

	public ActionMap(List<Action> actions) {
		// The list is used as given, so addAction writes into it.
		this.actions = actions;
	}

	public List<Action> getActions() {
		return actions;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	/** The first action of the type, or null. */
	public Action getActionByType(String type) {
		for (Action a : actions) {
			// Actions without a type never match, even when type is null. With duplicates the
			// earliest one wins.
			if (a.getType() != null && a.getType().equals(type)) {
				return a;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "ActionMap" + actions;
	}
}
