package ru.torteza.dynamic.input.model.screen;

import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.message.MessageBar;

/**
 * A screen of a dynamic form as the server describes it: its code, titles, fields, ways out and
 * messages.
 */
public class Screen {

	/**
	 * Every part may be null, and the serializer leaves null parts out. A screen read from JSON
	 * has a null bar where that key was missing.
	 */
	private String code;
	private String title;
	private String subtitle;
	private FieldBar fieldBar;
	private ActionBar actionBar;
	private MessageBar messageBar;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public FieldBar getFieldBar() {
		return fieldBar;
	}

	public void setFieldBar(FieldBar fieldBar) {
		this.fieldBar = fieldBar;
	}

	public ActionBar getActionBar() {
		return actionBar;
	}

	public void setActionBar(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public MessageBar getMessageBar() {
		return messageBar;
	}

	public void setMessageBar(MessageBar messageBar) {
		this.messageBar = messageBar;
	}

	@Override
	public String toString() {
		// Messages and actions are left out of this text.
		return "Screen{code=" + code + ", title=" + title + ", fields=" + fieldBar + "}";
	}
}
