package ru.torteza.gui2.keyboard;

/**
 * Ввод с клавиатуры (экранной или внешней) в экран.
 */
public interface KeyboardListener {

	void onKeyPress(char key);

	void onEnter();

	void onCancel();

	/**
	 * Removes one character from the end of the input. Clearing the whole field goes through a
	 * separate Runnable, not this listener.
	 */
	void onClearLast();
}
