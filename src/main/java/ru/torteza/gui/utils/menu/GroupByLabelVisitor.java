package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Поиск группы меню по ее метке (id типа услуг).
 */
public class GroupByLabelVisitor extends MenuVisitor {

	private final int label;
	private ServiceType serviceType;

	public GroupByLabelVisitor(int label) {
		this.label = label;
	}

	@Override
	public boolean visitGroup(ServiceType group, ServiceType parent) {
		// The first matching group wins, nested groups included.
		if (serviceType == null && group.getId() == label) {
			serviceType = group;
		}
		// Returning false for the found group skips its items and subgroups; traversal then stops
		// through isDone.
		return serviceType == null;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
	}

	@Override
	public boolean isDone() {
		return serviceType != null;
	}

	/**
	 * Найденная группа или null.
	 */
	public ServiceType getServiceType() {
		return serviceType;
	}
}
