package ru.torteza.dynamic.input.model.field;

/**
 * Texts that help to fill a field: an example value, a help text and a short hint.
 */
public class FieldInfo {

	private String example;
	private String help;
	private String hint;

	/**
	 * All three texts stay null; CommonField uses this as its default info.
	 */
	public FieldInfo() {
	}

	public FieldInfo(String example, String help, String hint) {
		this.example = example;
		this.help = help;
		this.hint = hint;
	}

	public String getExample() {
		return example;
	}

	public String getHelp() {
		return help;
	}

	public String getHint() {
		return hint;
	}
}
