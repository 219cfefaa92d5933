package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Поиск группы меню, в которой находится пункт (тот же объект или пункт с тем же номером).
 */
public class GroupByMenuItemVisitor extends MenuVisitor {

	private final MenuItem menuItem;
	private ServiceType serviceType;

	public GroupByMenuItemVisitor(MenuItem menuItem) {
		this.menuItem = menuItem;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		// A null target never matches, so the whole menu is walked and the result stays null; the
		// first matching item's group wins.
		if (menuItem != null && serviceType == null
				&& (item == menuItem || item.getIdMenuItem() == menuItem.getIdMenuItem())) {
			serviceType = group;
		}
	}

	@Override
	public boolean isDone() {
		return serviceType != null;
	}

	/**
	 * Группа пункта или null.
	 */
	public ServiceType getServiceType() {
		return serviceType;
	}
}
