package ru.torteza.gui.utils.menu;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Обход меню справочников.
 */
public final class MenuUtils {

	private static final Logger log = Logger.getLogger("gui");

	private MenuUtils() {
	}

	/**
	 * Обход меню из справочников; без меню посетитель ничего не получает.
	 */
	public static void processMenu(MenuVisitor visitor) {
		Menu menu;
		try {
			menu = ReferenceManager.getInstance().getMenu();
		} catch (ReferenceException ex) {
			log.error("Can't get menu", ex);
			// On a reference error the visitor sees nothing, the same as with no menu.
			return;
		}
		processMenu(menu, visitor);
	}

	public static void processMenu(Menu menu, MenuVisitor visitor) {
		if (menu != null) {
			processGroups(menu.getTypes(), null, visitor);
		}
	}

	private static void processGroups(ServiceType[] groups, ServiceType parent, MenuVisitor visitor) {
		if (groups == null) {
			return;
		}
		for (ServiceType group : groups) {
			// Checked before every group and item, so traversal stops right after the visit that
			// finished it, at every nesting level.
			if (visitor.isDone()) {
				return;
			}
			// A rejected group skips both its items and its nested groups.
			if (group == null || !visitor.visitGroup(group, parent)) {
				continue;
			}
			MenuItem[] items = group.getMenuItems();
			if (items != null) {
				for (MenuItem item : items) {
					if (visitor.isDone()) {
						return;
					}
					if (item != null) {
						visitor.visitItem(item, group);
					}
				}
			}
			processGroups(group.getTypes(), group, visitor);
		}
	}
}
