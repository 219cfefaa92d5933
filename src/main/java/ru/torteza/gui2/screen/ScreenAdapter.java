package ru.torteza.gui2.screen;

import java.util.Locale;

/**
 * Слушатель экрана, которому нужны только действия.
 */
public abstract class ScreenAdapter implements ScreenListener {

	@Override
	public void onLocale(Locale locale) {
	}

	@Override
	public void onRedirect(int serviceId) {
	}
}
