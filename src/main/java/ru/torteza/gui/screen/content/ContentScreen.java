package ru.torteza.gui.screen.content;

import javax.swing.JPanel;

/**
 * Экран, занимающий основную область оболочки.
 */
public interface ContentScreen {

	/**
	 * Root panel placed in the shell's main area.
	 */
	JPanel getPanel();

	/**
	 * Вызывается после показа экрана.
	 */
	void afterShow();

	/**
	 * Вызывается после скрытия экрана.
	 */
	void afterHide();
}
