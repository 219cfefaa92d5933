package ru.torteza.input.model.field.text;

import java.util.List;

/**
 * The on-screen keyboard of a field: its type, the decimal point key of a digital keyboard, the
 * layouts ("ru", "en", "symb") of a letter keyboard, the case it starts with, whether the case
 * may be switched and the layout shown first (the first one when null).
 */
public class Keyboard {

	private final KeyboardType type;
	private Character point;
	private List<String> layouts;
	/**
	 * Upper case with switching on, unless the full constructor gives other settings.
	 */
	private KeyboardCase keyboardCase = KeyboardCase.Upper;
	private boolean caseSwitch = true;
	private String defaultLayout;

	public Keyboard(KeyboardType type) {
		this.type = type;
	}

	/**
	 * A null point means a digital keyboard without a point key.
	 */
	public Keyboard(KeyboardType type, Character point) {
		this.type = type;
		this.point = point;
	}

	/**
	 * Every setting is taken as given, null included, and replaces the defaults.
	 */
	public Keyboard(KeyboardType type, List<String> layouts, KeyboardCase keyboardCase, boolean caseSwitch,
			String defaultLayout) {
		this.type = type;
		this.layouts = layouts;
		this.keyboardCase = keyboardCase;
		this.caseSwitch = caseSwitch;
		this.defaultLayout = defaultLayout;
	}

	public KeyboardType getType() {
		return type;
	}

	public Character getPoint() {
		return point;
	}

	public List<String> getLayouts() {
		return layouts;
	}

	public KeyboardCase getKeyboardCase() {
		return keyboardCase;
	}

	public boolean isCaseSwitch() {
		return caseSwitch;
	}

	public String getDefaultLayout() {
		return defaultLayout;
	}

	@Override
	public String toString() {
		return "Keyboard{type=" + type + ", point=" + point + ", layouts=" + layouts + "}";
	}
}
