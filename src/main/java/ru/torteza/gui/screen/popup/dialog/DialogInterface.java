package ru.torteza.gui.screen.popup.dialog;

import ru.torteza.gui.screen.shell.Shell;

/**
 * Всплывающее окно, которое умеет показать себя в оболочке.
 */
public interface DialogInterface {

	/**
	 * Shows this window in the given shell.
	 */
	void show(Shell shell);
}
