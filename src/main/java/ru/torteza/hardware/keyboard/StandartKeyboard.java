package ru.torteza.hardware.keyboard;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;

import ru.torteza.hdw.dev.keyboard.ControlKey;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.hdw.dev.keyboard.ExtKeyboardKeyListener;

/**
 * Внешняя клавиатура, подключенная как обычная клавиатура ПК. Пока у клавиатуры есть слушатель,
 * цифры, точка, Enter, Escape (отмена) и Backspace (исправление) передаются ему и не доходят до
 * окон приложения.
 */
public class StandartKeyboard extends ExtKeyboard implements KeyEventDispatcher {

	private volatile ExtKeyboardKeyListener listener;

	public StandartKeyboard() {
		// Registered once and never removed here; with no listener, events pass through untouched.
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	@Override
	public boolean getFocus(ExtKeyboardKeyListener listener) {
		this.listener = listener;
		return true;
	}

	@Override
	public boolean disable() {
		listener = null;
		return true;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// Read once, so a concurrent disable cannot null the listener between the check and its
		// use.
		ExtKeyboardKeyListener l = listener;
		if (l == null) {
			return false;
		}
		if (e.getID() == KeyEvent.KEY_TYPED) {
			char c = e.getKeyChar();
			// Digits and separators arrive as typed characters, while Enter, Escape and Backspace
			// are matched by key code on press.
			if (Character.isDigit(c)) {
				l.pressKey(c);
				return true;
			}
			// A comma is also treated as the decimal point.
			if (c == '.' || c == ',') {
				l.pressKey(ControlKey.Dot);
				return true;
			}
			return false;
		}
		if (e.getID() == KeyEvent.KEY_PRESSED) {
			switch (e.getKeyCode()) {
			case KeyEvent.VK_ENTER:
				l.pressKey(ControlKey.Enter);
				return true;
			case KeyEvent.VK_ESCAPE:
				l.pressKey(ControlKey.Cancel);
				return true;
			case KeyEvent.VK_BACK_SPACE:
				l.pressKey(ControlKey.Correction);
				return true;
			default:
				return false;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "StandartKeyboard[" + (listener == null ? "disabled" : "focused") + "]";
	}
}
