package ru.torteza.reference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.cash.Sum;
import ru.torteza.reference.bwlist.PersonalNumber;
import ru.torteza.reference.bwlist.PersonalNumberType;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;

/**
 * Menu, point, dealer and service data loaded from the sample references, and the references set
 * from the server surviving a restart.
 */
public class ReferenceManagerTest {

	/** Drops the singleton, so the next getInstance() reads the references folder again (a restart). */
	private static ReferenceManager reload() throws Exception {
		Field f = ReferenceManager.class.getDeclaredField("instance");
		f.setAccessible(true);
		// The field is static, so the target object is null.
		f.set(null, null);
		return ReferenceManager.getInstance();
	}

	@After
	public void restore() throws Exception {
		// Clears what the tests store, so saved personal numbers and button states do not reach
		// other tests after a reload.
		ReferenceManager rm = ReferenceManager.getInstance();
		rm.setPersonalNumbers(null);
		rm.setMenuItemStates(null);
	}

	@Test
	public void loadsSampleMenuPointAndDealer() throws Exception {
		TestHome.get();
		ReferenceManager rm = ReferenceManager.getInstance();
		assertEquals(1, rm.getPoint().getId());
		assertEquals("Терминал 1", rm.getPoint().getName());
		assertEquals("7700000000", rm.getDealer().getInn());
		MenuItem mi = rm.getMenu().getTypes()[0].getMenuItems()[0];
		Service s = mi.getService();
		assertEquals(101, s.getId());
		assertEquals("Коммунальные услуги", s.getName());
		assertEquals(new Sum(15000.0), s.getMaxSum());
		assertEquals(CommissionType.Direct, s.getCommission().getType());
		assertEquals(1.0, mi.getCommission().getPercent(), 0);
	}

	@Test
	public void referencesFromServerSurviveReload() throws Exception {
		TestHome.get();
		ReferenceManager rm = ReferenceManager.getInstance();
		int items = rm.getMenu().getTypes()[0].getMenuItems().length;

		// the server sends the menu again, a black list with a commission and button states
		rm.setMenu(rm.getMenu());
		Commission c = new Commission(7, "steps", CommissionType.Reverse, 2.5, new Sum(10.0));
		// The second step starts at 1000.00 at 1.5% plus 0.50, and applies to the payment source
		// CASH.
		c.setSteps(Arrays.asList(new CommissionStep(new Sum(0), 3, new Sum(5.0), null),
				new CommissionStep(new Sum(1000.0), 1.5, new Sum(0.5), "CASH")));
		PersonalNumber pn = new PersonalNumber();
		pn.setNumber("9031234567");
		pn.setType(PersonalNumberType.Black);
		pn.setService(102);
		pn.setCommission(c);
		rm.setPersonalNumbers(new PersonalNumber[] { pn });
		MenuItemState st = new MenuItemState();
		st.setServiceId(9999);
		st.setButtonStatus(ButtonStatus.Hidden);
		st.setDelay(true);
		rm.setMenuItemStates(new MenuItemState[] { st });

		// The new instance reads everything back from the references folder.
		ReferenceManager again = reload();
		assertNotSame(rm, again);
		assertEquals(items, again.getMenu().getTypes()[0].getMenuItems().length);
		Service s = again.getMenu().getTypes()[0].getMenuItems()[0].getService();
		assertEquals(101, s.getId());
		// The minimum sum 1.00 comes from the sample service, which was not set here.
		assertEquals(new Sum(1.0), s.getMinSum());
		assertEquals(1.0, s.getCommission().getPercent(), 0);

		PersonalNumber[] pns = again.getPersonalNumbers();
		assertEquals(1, pns.length);
		assertEquals("9031234567", pns[0].getNumber());
		assertEquals(PersonalNumberType.Black, pns[0].getType());
		Commission c2 = pns[0].getCommission();
		assertEquals(CommissionType.Reverse, c2.getType());
		assertEquals(new Sum(10.0), c2.getFixed());
		assertEquals(2, c2.getSteps().size());
		assertEquals(new Sum(1000.0), c2.getSteps().get(1).getSum());
		assertEquals(new Sum(0.5), c2.getSteps().get(1).getFixedValue());
		assertEquals("CASH", c2.getSteps().get(1).getPaymentSource());
		// A null payment source stays null after the reload.
		assertNull(c2.getSteps().get(0).getPaymentSource());
		// the fee from the reloaded rules is the same: 1000 * 1.5% + 0.5 = 15.50
		assertEquals(new Sum(15.5), c2.getFee(new Sum(1000.0), "CASH"));

		MenuItemState st2 = again.getMenuItemStates()[0];
		assertEquals(9999, st2.getServiceId());
		assertEquals(ButtonStatus.Hidden, st2.getButtonStatus());
		assertEquals(true, st2.isDelay());

		// a removed reference stays removed after a reload
		again.setPersonalNumbers(null);
		// After clearing, the reloaded list is null rather than an empty array.
		assertNull(reload().getPersonalNumbers());
	}
}
