package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Окружение приложения: модули передают через него запросы (открыть услугу, группу,
 * провайдера) и события рекламы, а зарегистрированные слушатели (главное меню, статистика
 * рекламы) их выполняют. Каждое событие получают все слушатели в порядке регистрации.
 */
public class AppEnvironment {

	private static final Logger log = Logger.getLogger(AppEnvironment.class);

	private static final AppEnvironment instance = new AppEnvironment();

	/**
	 * Copy-on-write: a listener may add or remove listeners while an event is delivered, and the
	 * loop keeps the list it started with.
	 */
	private final List<AppEnvironmentListener> listeners = new CopyOnWriteArrayList<>();

	private AppEnvironment() {
	}

	public static AppEnvironment getInstance() {
		return instance;
	}

	public void addListener(AppEnvironmentListener listener) {
		// A null listener is ignored. The same listener added twice receives each event twice.
		if (listener != null) {
			listeners.add(listener);
		}
	}

	public void removeListener(AppEnvironmentListener listener) {
		listeners.remove(listener);
	}

	private interface Event {
		void fire(AppEnvironmentListener l);
	}

	private void fire(String name, Event event) {
		if (listeners.isEmpty()) {
			// The event is still dropped; the warning only records that nobody handled it.
			log.warn("Нет слушателей для события " + name);
		}
		for (AppEnvironmentListener l : listeners) {
			try {
				event.fire(l);
			} catch (RuntimeException ex) {
				log.error("Ошибка обработки события " + name, ex);
			}
		}
	}

	public void open(ProviderType type) {
		fire("open " + type, l -> l.open(type));
	}

	public void open(ProviderType type, Map<String, Object> data) {
		fire("open " + type, l -> l.open(type, data));
	}

	public void open(MenuItem menuItem) {
		fire("open menu item", l -> l.open(menuItem));
	}

	public void open(MenuItem menuItem, Map<String, Object> data) {
		fire("open menu item", l -> l.open(menuItem, data));
	}

	public void open(Integer label) {
		fire("open label " + label, l -> l.open(label));
	}

	public void open(ServiceType type) {
		fire("open service type", l -> l.open(type));
	}

	public void addAdvEvent(int id, AdvStatisticType type) {
		fire("adv " + type, l -> l.addAdvEvent(id, type));
	}

	public void addAdvEvent(List<Integer> ids, AdvStatisticType type) {
		fire("adv " + type, l -> l.addAdvEvent(ids, type));
	}

	public void setLocale(Locale locale) {
		fire("locale " + locale, l -> l.setLocale(locale));
	}

	public void onUserAction(String action) {
		fire("action " + action, l -> l.onUserAction(action));
	}
}
