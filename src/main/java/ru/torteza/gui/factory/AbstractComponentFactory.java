package ru.torteza.gui.factory;

import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvancedBaseDialog;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ImageStore;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.custom.ComplexLockScreen;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.reference.service.Service;

/**
 * Фабрика элементов интерфейса скина.
 */
public abstract class AbstractComponentFactory {

	/**
	 * Код скина (папка skin/&lt;код&gt; домашней папки).
	 */
	public abstract String getSkinCode();

	public abstract Shell createShell();

	public abstract MenuScreen createMenu();

	public abstract ComplexLockScreen createLockScreen();

	public abstract WaitScreen createWaitScreen(String text);

	/**
	 * Окно ожидания вида code; для пустого текста текст - сообщение "Wait.&lt;code&gt;".
	 */
	public abstract WaitScreen createWaitScreen(String code, String text);

	/**
	 * Диалог с текстом и кнопками; по таймауту (секунд) слушатели получают defaultCase.
	 */
	public abstract DialogScreen createDialog(DialogType type, String message, int timeout, DisplayedUserCase[] cases,
			UserCase defaultCase);

	/**
	 * Диалог выбора зачисления сдачи; под текстом - название услуги, на которую можно зачислить
	 * сдачу.
	 */
	public abstract DialogScreen createPayoutDialog(DialogType type, String message, int timeout,
			DisplayedUserCase[] cases, UserCase defaultCase, Service service);

	/**
	 * Диалог завершения операции.
	 */
	public abstract DialogScreen createCompleteDialog(DialogType type, String message, int timeout,
			DisplayedUserCase[] cases, UserCase defaultCase);

	/**
	 * Диалог сценария расширенного ввода.
	 */
	public abstract AdvancedBaseDialog createDialog(DialogAction action);

	/**
	 * Панель окна по имени или null, если такой панели нет.
	 */
	public abstract CustomPanel createDialogPanel(String name);

	/**
	 * Экран ввода по типу и оформлению или null для типа null.
	 */
	public abstract CommonScreen create(String type, String decor);

	public abstract ImageStore getImageStore();
}
