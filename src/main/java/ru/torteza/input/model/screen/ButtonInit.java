package ru.torteza.input.model.screen;

/**
 * How a button of a screen is shown: its title (the screen's own when null) and whether it can be
 * pressed.
 */
public class ButtonInit {

	private String title;
	/**
	 * A button can be pressed unless it is disabled.
	 */
	private boolean enable = true;

	public ButtonInit(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	@Override
	public String toString() {
		return "ButtonInit{title=" + title + ", enable=" + enable + "}";
	}
}
