package ru.torteza.gui.screen.popup.dialog.custom;

/**
 * Слушатель закрытия окна с панелью.
 */
public interface CustomDialogListener {

	/**
	 * @param result результат панели (зависит от панели) или результат таймаута окна
	 */
	void onClose(Object result);
}
