package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню, у услуг которых задано свойство.
 */
public class MenuByPropertyVisitor extends MenuVisitor {

	private final String property;
	private final List<MenuItem> items = new ArrayList<MenuItem>();

	public MenuByPropertyVisitor(String property) {
		this.property = property;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		// Only presence counts: any value, even an empty string, selects the item.
		if (item.getService() != null && item.getService().getProperties() != null
				&& item.getService().getProperties().get(property) != null) {
			// A service that appears in several groups is listed once per item.
			items.add(item);
		}
	}

	public List<MenuItem> getItems() {
		return items;
	}
}
