package ru.torteza.input.model.advanced.actions.dialog;

import java.util.List;

import ru.torteza.input.model.advanced.actions.Step;

/**
 * A button of a scenario dialog and the steps it runs.
 */
public class DialogButton {

	private final String title;
	private final List<Step> steps;

	public DialogButton(String title, List<Step> steps) {
		this.title = title;
		this.steps = steps;
	}

	public String getTitle() {
		return title;
	}

	public List<Step> getSteps() {
		return steps;
	}

	@Override
	public String toString() {
		// Only the title is returned, so DialogAction's toString lists the button titles.
		return title;
	}
}
