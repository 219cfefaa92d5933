package ru.torteza.cash.acceptor;

/**
 * Ручное управление драйвером приёма наличных (с клавиатуры, для проверки): вставить купюру,
 * вынуть кассету, замять купюру, восстановиться. Даёт его не каждый драйвер.
 */
public interface DriverControl {

	/** Подлинная купюра с номером noteId в профиле валюты */
	void onNote(int noteId);

	/** Купюра с защитой (обычная вставка) */
	void onProtectedNote(int noteId);

	/** Поддельная купюра */
	void onFroudNote(int noteId);

	/**
	 * Simulates taking the cassette out.
	 */
	void onStackOut();

	/**
	 * Simulates a jammed bill.
	 */
	void onJamm();

	void onRecover();
}
