package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню услуг из набора id, в порядке меню.
 */
public class MenuByServiceIdSetVisitor extends MenuVisitor {

	private final Set<Integer> ids;
	private final List<MenuItem> items = new ArrayList<MenuItem>();

	public MenuByServiceIdSetVisitor(Set<Integer> ids) {
		// A null set matches nothing and yields an empty list.
		this.ids = ids == null ? new HashSet<Integer>() : ids;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		if (item.getService() != null && ids.contains(item.getService().getId())) {
			// No de-duplication: a service that appears in several groups is listed once per item.
			items.add(item);
		}
	}

	public List<MenuItem> getMenuItem() {
		return items;
	}
}
