package ru.torteza.input.model.field;

import ru.torteza.input.model.InputElement;

/**
 * A field of an input screen: the key its value is stored under, its title, help and message,
 * its current value and whether that value is valid.
 */
public abstract class IdentityField {

	private String id;
	private String title;
	private String help;
	private String message;
	private String value;
	/**
	 * A read-only field accepts no typing in a numeric field, and there an empty value is valid
	 * only when read-only.
	 */
	private boolean readOnly;
	private int flags;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getHelp() {
		return help;
	}

	public void setHelp(String help) {
		this.help = help;
	}

	/** A free text of the description (for example a parameter of the screen). */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	/** Flags given to the InputElement of this field. */
	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	/** Whether the current value may be accepted. */
	public abstract boolean isValid();

	/** The title shown for the current value; the value itself by default. */
	public String getValueTitle() {
		// SelectorField overrides this to show the chosen item's title in place of the raw value.
		return value;
	}

	/** The current value as an element of the data context. */
	public InputElement toInputElement() {
		// The value title comes from getValueTitle, so a subclass override goes into the element.
		return new InputElement(id, title, value, getValueTitle(), flags);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{id=" + id + ", title=" + title + "}";
	}
}
