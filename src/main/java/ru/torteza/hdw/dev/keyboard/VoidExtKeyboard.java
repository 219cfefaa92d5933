package ru.torteza.hdw.dev.keyboard;

/**
 * Внешней клавиатуры нет: фокус никому не передается.
 */
public class VoidExtKeyboard extends ExtKeyboard {

	@Override
	public boolean getFocus(ExtKeyboardKeyListener listener) {
		// False tells the caller that no keyboard works.
		return false;
	}

	@Override
	public boolean disable() {
		return false;
	}
}
