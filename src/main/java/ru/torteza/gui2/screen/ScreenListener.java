package ru.torteza.gui2.screen;

import java.util.Locale;
import java.util.Map;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Слушатель экрана ввода.
 */
public interface ScreenListener {

	/**
	 * Действие пользователя (см. {@link ActionType}) с введенными данными; cancelListener
	 * возвращает экран в рабочее состояние, если действие не выполнено.
	 */
	void onAction(String action, Map<String, Object> data, Runnable cancelListener);

	/**
	 * Пользователь выбрал язык.
	 */
	void onLocale(Locale locale);

	/**
	 * Переход к другой услуге.
	 */
	void onRedirect(int serviceId);

	/**
	 * Переход к группе меню.
	 */
	void onRedirect(ServiceType serviceType);

	/**
	 * Переход к пункту меню.
	 */
	void onRedirect(MenuItem menuItem);
}
