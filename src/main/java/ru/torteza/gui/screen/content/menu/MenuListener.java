package ru.torteza.gui.screen.content.menu;

import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Слушатель главного меню.
 */
public interface MenuListener {

	/**
	 * Выбран пункт меню (данные для модуля ввода могут быть null).
	 */
	void onUserAction(MenuItem menuItem, Map<String, Object> data);

	/**
	 * Действие меню без пункта ("complaint" - жалоба, "menu-screen-exit" - уход с меню).
	 */
	void onUserAction(String action);

	/**
	 * Выбран язык; возвращает установленную локаль.
	 */
	Locale onLangSelection(String lang);

	/**
	 * Switch to the service with the given id.
	 */
	void onRedirect(int serviceId);

	/**
	 * A provider of the given type was chosen.
	 */
	void onProvider(ProviderType type);
}
