package ru.torteza.input.model.advanced.actions;

import java.util.List;

/**
 * What a button of a scenario screen does: its type (the action name the screen sends, e.g.
 * "Next"), the title of its button and the steps it runs.
 */
public class Action {

	private final String type;
	private final String title;
	private final List<Step> sequence;

	/**
	 * The sequence is kept as given, not copied. ActionContext treats a null sequence as no steps.
	 */
	public Action(String type, String title, List<Step> sequence) {
		this.type = type;
		this.title = title;
		this.sequence = sequence;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public List<Step> getSequence() {
		return sequence;
	}

	@Override
	public String toString() {
		return "Action{type=" + type + ", title=" + title + ", steps=" + sequence + "}";
	}
}
