package ru.torteza.hdw.dev.keyboard;

/**
 * Внешняя клавиатура терминала. Нажатия получает один слушатель - тот, кто взял фокус.
 */
public abstract class ExtKeyboard {

	/**
	 * The field is volatile so that a keyboard set by one thread is seen by the others.
	 */
	private static volatile ExtKeyboard instance;

	/**
	 * Returns null until setInstance is called.
	 */
	public static ExtKeyboard getInstance() {
		return instance;
	}

	public static void setInstance(ExtKeyboard keyboard) {
		instance = keyboard;
	}

	/**
	 * Передает нажатия слушателю listener.
	 *
	 * @return true, если клавиатура работает
	 */
	public abstract boolean getFocus(ExtKeyboardKeyListener listener);

	/**
	 * Отключает клавиатуру: нажатия никому не передаются.
	 *
	 * @return true, если клавиатура работает
	 */
	public abstract boolean disable();
}
