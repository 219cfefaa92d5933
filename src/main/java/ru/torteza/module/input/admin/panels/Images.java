package ru.torteza.module.input.admin.panels;

import javax.swing.ImageIcon;

import ru.torteza.system.util.ResourceLoader;

/**
 * Background images of the service menu buttons (resources/icon/button of the home).
 */
final class Images {

	/** standard button, released and pressed */
	static final ImageIcon stdButtonUp = ResourceLoader.getIcon("/icon/button/std-up.png");
	static final ImageIcon stdButtonDown = ResourceLoader.getIcon("/icon/button/std-down.png");
	/** big (two-row) button, released and pressed */
	static final ImageIcon bigButtonUp = ResourceLoader.getIcon("/icon/button/big-up.png");
	static final ImageIcon bigButtonDown = ResourceLoader.getIcon("/icon/button/big-down.png");

	/**
	 * The icons are loaded once, when the class is first used, and shared by every button.
	 */
	private Images() {
	}
}
