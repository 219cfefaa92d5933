package ru.torteza.gui;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;

/**
 * Графический контекст: показ экранов, окон ожидания и диалогов.
 */
public interface GuiContext {

	void showScreen(ContentScreen screen);

	/**
	 * Показ окна ожидания; null скрывает всплывающее окно.
	 */
	void showWait(WaitScreen waitScreen);

	void showDialog(DialogInterface dialogScreen);

	/**
	 * Можно ли сейчас перейти к другой услуге.
	 */
	boolean isCanRedirect();
}
