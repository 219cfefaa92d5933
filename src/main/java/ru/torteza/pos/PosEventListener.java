package ru.torteza.pos;

/**
 * События операции pos-терминала для экранов приложения.
 */
public interface PosEventListener {

	/** терминал ждет карту */
	int WAIT_CARD = 1;
	/** терминал ждет ввод PIN */
	int ENTER_PIN = 2;
	/** идет авторизация в процессинге */
	int PROCESS_ONLINE = 3;

	/**
	 * event is WAIT_CARD (1), ENTER_PIN (2) or PROCESS_ONLINE (3).
	 */
	void onEvent(int event);
}
