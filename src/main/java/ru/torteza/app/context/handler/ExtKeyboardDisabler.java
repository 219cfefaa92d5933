package ru.torteza.app.context.handler;

import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.module.ModuleTypeListener;

/**
 * Turns the external keyboard off when the module type becomes 0 or 1, and never turns it back on.
 */
public class ExtKeyboardDisabler implements ModuleTypeListener {
	@Override
	public void onChange(int moduleType) {
		// the external keyboard is turned off for module types 1 and 0
		if (moduleType == 1 || moduleType == 0)
			ExtKeyboard.getInstance().disable();
	}
}
