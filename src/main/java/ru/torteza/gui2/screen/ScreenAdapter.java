package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Слушатель экрана, все методы которого ничего не делают; наследник переопределяет нужные.
 */
public abstract class ScreenAdapter implements ScreenListener {

	/**
	 * Every callback is a no-op. A subclass overrides only the events it handles, and the rest are
	 * ignored.
	 */
	@Override
	public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
	}

	@Override
	public void onLocale(Locale locale) {
	}

	@Override
	public void onRedirect(int serviceId) {
	}

	@Override
	public void onRedirect(ServiceType serviceType) {
	}

	@Override
	public void onRedirect(MenuItem menuItem) {
	}
}
