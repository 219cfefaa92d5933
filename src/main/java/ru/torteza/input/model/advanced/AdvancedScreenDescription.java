package ru.torteza.input.model.advanced;

import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * A screen of a scenario: what it shows and what its actions do.
 */
public class AdvancedScreenDescription {

	private String id;
	private ScreenDescription description;
	private ActionMap actionMap;

	/**
	 * The id is the key Scenario.addScreen stores the screen under, so of two screens with the
	 * same id only the later one is kept.
	 */
	public AdvancedScreenDescription(String id, ScreenDescription description, ActionMap actionMap) {
		this.id = id;
		this.description = description;
		this.actionMap = actionMap;
	}

	public String getId() {
		return id;
	}

	public ScreenDescription getDescription() {
		return description;
	}

	public ActionMap getActionMap() {
		return actionMap;
	}

	@Override
	public String toString() {
		return "AdvancedScreenDescription{id=" + id + ", description=" + description + ", actions=" + actionMap + "}";
	}
}
