package ru.torteza.app.html.connector.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Sum;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;

public class CommissionRenderTest {

	@BeforeClass
	public static void home() {
		TestHome.get();
	}

	private static CommissionUnit unit(int id, double fixed) {
		CommissionUnit u = new CommissionUnit();
		u.setCashUnit(id);
		// A fixed fee per cash unit, found by its id.
		u.setFixedValue(new Sum(fixed));
		return u;
	}

	@Test
	public void rendersSampleTemplates() throws Exception {
		// 1.5 percent plus a fixed 10. The commission below has 0 percent and no fixed sum and
		// renders as "без комиссии".
		Commission c = new Commission(1, "c", CommissionType.Direct, 1.5, new Sum(10.0));
		assertEquals("1.5% + 10 руб.", CommissionRender.generate(CommissionRender.SIMPLE, c));
		assertEquals("без комиссии",
				CommissionRender.generate(CommissionRender.SIMPLE, new Commission(2, "z", CommissionType.Direct, 0, null)));

		// Steps start at 0 (3 percent) and at 1000.5 (fixed 25). The rendered text lists them in
		// that order.
		c.setSteps(Arrays.asList(new CommissionStep(new Sum(0), 3, new Sum(0), null),
				new CommissionStep(new Sum(1000.5), 0, new Sum(25.0), null)));
		String common = CommissionRender.generate(CommissionRender.COMMON, c);
		assertTrue(common, common.startsWith("от 0 руб.: 3%"));
		assertTrue(common, common.contains("от 1000.5 руб.: 25 руб."));

		try {
			// A template path that does not exist must raise CommissionRenderException.
			CommissionRender.generate(TestHome.file("resources/comm/none.vm").getPath(), c);
			fail("a missing template is an error");
		} catch (CommissionRenderException expected) {
		}
	}

	@Test
	public void rendersFeesForNotesAndCoins() throws Exception {
		CashFactory cf = CashFactory.getDefaultInstance();
		// Ids come from the home's cash units, so the test follows whatever ids the factory
		// assigns.
		int note = cf.getCashUnitByNominal(new Sum(100.0)).getId();
		int coin = cf.getCoinUnitByNominal(new Sum(5.0)).getId();
		// No fixed sum, so only the per-unit fees and the percent are rendered.
		Commission c = new Commission(1, "c", CommissionType.Direct, 1, null);
		List<CommissionUnit> units = new ArrayList<CommissionUnit>();
		units.add(unit(note, 3));
		units.add(unit(coin, 0.5));
		c.setUnits(units);
		String common = CommissionRender.generate(CommissionRender.COMMON, c);
		assertTrue(common, common.contains("купюра 100 руб.: 3 руб."));
		assertTrue(common, common.contains("монета 5 руб.: 0.5 руб."));
	}
}
