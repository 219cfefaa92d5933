package ru.torteza.gui.screen.popup.dialog;

/**
 * Тип диалога: определяет заголовок и оформление окна.
 */
public enum DialogType {
	Info("Информация"),
	Question("Вопрос"),
	Warning("Предупреждение"),
	Error("Ошибка"),
	/** диалог без заголовка */
	Custom(""),
	/** ошибка без кнопок, закрывается по таймауту */
	ERRORDIALOG("Ошибка");

	/**
	 * Default title text. Custom keeps it empty, so that dialog shows no title.
	 */
	private final String title;

	private DialogType(String title) {
		this.title = title;
	}

	/**
	 * Заголовок окна; перекрывается сообщением "Dialog.type.<имя>".
	 */
	public String getTitle() {
		return title;
	}
}
