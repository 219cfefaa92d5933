package ru.torteza.gui.utils.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import ru.torteza.TestHome;

public class MenuByServiceIdVisitorTest {

	/** A menu item of the sample references found by its service id, as the context opens a service */
	@Test
	public void findsMenuItemByServiceId() {
		TestHome.get();
		MenuByServiceIdVisitor found = new MenuByServiceIdVisitor(104);
		MenuUtils.processMenu(found);
		assertEquals("Интернет", found.getMenuItem().getService().getName());

		// An id that is not in the menu leaves the item null instead of failing.
		MenuByServiceIdVisitor none = new MenuByServiceIdVisitor(9999);
		MenuUtils.processMenu(none);
		assertNull(none.getMenuItem());
	}
}
