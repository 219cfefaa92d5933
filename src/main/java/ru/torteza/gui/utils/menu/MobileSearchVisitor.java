package ru.torteza.gui.utils.menu;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункт меню услуги мобильной связи с заданным id (первый в порядке меню).
 */
public class MobileSearchVisitor extends MenuVisitor {

	private final int serviceId;
	private MenuItem menuItem;

	public MobileSearchVisitor(int serviceId) {
		this.serviceId = serviceId;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		// Both the id and the provider type must match; an item with the id but another type is
		// skipped and the search continues.
		if (menuItem == null && item.getService() != null && item.getService().getId() == serviceId
				&& item.getService().getProviderType() == ProviderType.Mobile) {
			menuItem = item;
		}
	}

	@Override
	public boolean isDone() {
		return menuItem != null;
	}

	public MenuItem getMenuItem() {
		return menuItem;
	}
}
