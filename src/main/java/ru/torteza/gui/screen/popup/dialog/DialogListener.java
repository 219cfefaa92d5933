package ru.torteza.gui.screen.popup.dialog;

/**
 * Слушатель закрытия диалога.
 */
public interface DialogListener {

	/**
	 * Диалог закрыт выбором пользователя или по таймауту.
	 */
	void dialogClosed(UserCase userCase);
}
