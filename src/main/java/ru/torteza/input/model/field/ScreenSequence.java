package ru.torteza.input.model.field;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * The screens of a form in the order they are shown, with the fixed elements that are put into
 * the data context when the sequence starts.
 */
public class ScreenSequence {

	/**
	 * With the no-argument constructor both lists start empty, not null; the other constructor and
	 * the setters keep what they are given, null included.
	 */
	private List<ScreenDescription> screens = new ArrayList<ScreenDescription>();
	private List<InputElement> fields = new ArrayList<InputElement>();

	public ScreenSequence() {
	}

	public ScreenSequence(List<ScreenDescription> screens, List<InputElement> fields) {
		// The lists are kept, not copied, so later changes made by the caller show here.
		this.screens = screens;
		this.fields = fields;
	}

	public List<ScreenDescription> getScreens() {
		return screens;
	}

	public void setScreens(List<ScreenDescription> screens) {
		this.screens = screens;
	}

	public List<InputElement> getFields() {
		return fields;
	}

	public void setFields(List<InputElement> fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		return "ScreenSequence{screens=" + screens + ", fields=" + fields + "}";
	}
}
