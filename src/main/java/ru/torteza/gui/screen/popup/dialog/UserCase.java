package ru.torteza.gui.screen.popup.dialog;

/**
 * Выбор пользователя в диалоге.
 */
public enum UserCase {
	/** согласие (кнопка "Ок" / "Да") */
	Ok,
	/** отказ (кнопка "Отмена" / "Нет") */
	Cancel,
	/** диалог закрыт по таймауту */
	Timeout
}
