package ru.torteza.gui.screen.content.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Состояния пунктов меню.
 */
public final class StateUtil {

	private StateUtil() {
	}

	/**
	 * Состояние услуги пункта или null.
	 */
	public static MenuItemState getState(MenuItem menuItem, MenuItemState[] states) {
		if (menuItem == null || menuItem.getService() == null || states == null) {
			return null;
		}
		for (MenuItemState s : states) {
			// Null entries are skipped; the first state with the item's service id wins.
			if (s != null && s.getServiceId() == menuItem.getService().getId()) {
				return s;
			}
		}
		return null;
	}
}
