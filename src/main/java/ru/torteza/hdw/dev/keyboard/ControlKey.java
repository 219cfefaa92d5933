package ru.torteza.hdw.dev.keyboard;

/**
 * Служебные клавиши внешней клавиатуры.
 */
public enum ControlKey {
	/**
	 * Control keys come through pressKey(ControlKey), not as characters.
	 */
	Dot,
	Key00,
	Enter,
	Cancel,
	Correction
}
