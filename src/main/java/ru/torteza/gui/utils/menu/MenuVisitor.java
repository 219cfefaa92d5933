package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Обход меню: группы (типы услуг) и их пункты в порядке меню, сначала пункты группы, потом
 * вложенные группы.
 */
public abstract class MenuVisitor {

	/**
	 * Группа меню.
	 *
	 * @param parent группа, в которую она вложена (null для групп верхнего уровня)
	 * @return false - не обходить группу
	 */
	public boolean visitGroup(ServiceType group, ServiceType parent) {
		// By default every group is walked.
		return true;
	}

	/**
	 * Пункт меню группы.
	 */
	public abstract void visitItem(MenuItem item, ServiceType group);

	/**
	 * Закончить обход.
	 */
	public boolean isDone() {
		// By default the walk never stops early; searching visitors override this to end at the
		// first hit.
		return false;
	}
}
