package ru.torteza.hdw.dev.keyboard;

/**
 * Получатель нажатий внешней клавиатуры.
 */
public interface ExtKeyboardKeyListener {

	void pressKey(char key);

	/**
	 * Called for service keys. Plain characters come through the other overload.
	 */
	void pressKey(ControlKey controlKey);
}
