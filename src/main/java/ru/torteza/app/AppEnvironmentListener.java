package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Слушатель событий окружения приложения {@link AppEnvironment}: запросы на открытие услуги,
 * группы или провайдера, события рекламы, смена локали, действия пользователя.
 */
public interface AppEnvironmentListener {

	void open(ProviderType type);

	void open(ProviderType type, Map<String, Object> data);

	void open(MenuItem menuItem);

	void open(MenuItem menuItem, Map<String, Object> data);

	/**
	 * Открыть группу услуг по метке.
	 */
	void open(Integer label);

	void open(ServiceType type);

	void addAdvEvent(int id, AdvStatisticType type);

	void addAdvEvent(List<Integer> ids, AdvStatisticType type);

	void setLocale(Locale locale);

	/**
	 * AppEnvironment calls each method on all listeners in registration order. An unchecked
	 * exception is logged there and does not reach the caller.
	 */
	void onUserAction(String action);
}
