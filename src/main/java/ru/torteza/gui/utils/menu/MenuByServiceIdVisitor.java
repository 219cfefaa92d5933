package ru.torteza.gui.utils.menu;

import java.util.List;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Поиск пункта меню по id услуги. С разрешением дочерних услуг, если пункта услуги нет, берется
 * пункт услуги, в дочерних услугах которой есть искомая.
 */
public class MenuByServiceIdVisitor extends MenuVisitor {

	private final int serviceId;
	private final boolean childs;
	private MenuItem menuItem;
	private MenuItem parentItem;

	public MenuByServiceIdVisitor(int serviceId) {
		this(serviceId, false);
	}

	public MenuByServiceIdVisitor(int serviceId, boolean childs) {
		this.serviceId = serviceId;
		this.childs = childs;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		if (item.getService() == null) {
			return;
		}
		if (item.getService().getId() == serviceId) {
			// An exact match ends the traversal and wins over any parent found earlier.
			menuItem = item;
		} else if (childs && parentItem == null) {
			// Only the first item that lists the service among its children is kept as the
			// fallback.
			List<Integer> ch = item.getService().getChildServices();
			if (ch != null && ch.contains(serviceId)) {
				parentItem = item;
			}
		}
	}

	@Override
	public boolean isDone() {
		return menuItem != null;
	}

	/**
	 * Найденный пункт или null.
	 */
	public MenuItem getMenuItem() {
		// Null when nothing matched; the fallback is only set when childs is true.
		return menuItem != null ? menuItem : parentItem;
	}
}
