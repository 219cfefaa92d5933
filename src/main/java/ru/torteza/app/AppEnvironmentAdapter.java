package ru.torteza.app;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.adv.AdvStatisticType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Слушатель окружения приложения, который ничего не делает; наследники переопределяют нужные
 * события.
 */
public abstract class AppEnvironmentAdapter implements AppEnvironmentListener {

	/**
	 * Every method is empty, so a subclass receives all events and ignores those it does not
	 * override. A method added to the listener interface needs an empty body here too.
	 */
	@Override
	public void open(ProviderType type) {
	}

	@Override
	public void open(ProviderType type, Map<String, Object> data) {
	}

	@Override
	public void open(MenuItem menuItem) {
	}

	@Override
	public void open(MenuItem menuItem, Map<String, Object> data) {
	}

	@Override
	public void open(Integer label) {
	}

	@Override
	public void open(ServiceType type) {
	}

	@Override
	public void addAdvEvent(int id, AdvStatisticType type) {
	}

	@Override
	public void addAdvEvent(List<Integer> ids, AdvStatisticType type) {
	}

	@Override
	public void setLocale(Locale locale) {
	}

	@Override
	public void onUserAction(String action) {
	}
}
