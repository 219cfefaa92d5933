package ru.torteza.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.cash.unit.CashUnit;

public class KeeperTest {

	/** Cash, cash back cards and paybacks add up; taking out more notes than held leaves none */
	@Test
	public void countsCashAndCashlessMoneySeparately() {
		CashUnit hundred = new CashUnit(3, new Sum(100.0), CashUnit.BILL);
		CashUnit coin = new CashUnit(1, new Sum(0.5), CashUnit.COIN);
		Keeper k = new Keeper();
		k.addCash(hundred, 2);
		k.addCash(coin, 3);
		k.addCashBackCard(new CashBackCard(1234, new Sum(15.25)));
		k.addPayback(new Sum(4.75), false);
		assertFalse(k.isProtected());
		// The payback with the flag set makes the keeper protected; the one before it did not.
		k.addPayback(new Sum(1.0), true);

		// Cash 2 × 100 + 3 × 0.50 = 201.50; cashless 15.25 + 4.75 + 1.00 = 21.00.
		assertEquals(new Sum(201.5), k.getCashSum());
		assertEquals(new Sum(21.0), k.getCashlessSum());
		assertEquals(new Sum(222.5), k.getSum());
		// Only notes and coins are counted, not cards or paybacks.
		assertEquals(5, k.getCount());
		assertTrue(k.isProtected());

		Keeper out = new Keeper();
		out.addCash(hundred, 5);
		out.addCash(coin);
		// Taking five hundreds out of two drops the unit instead of leaving a negative count; one
		// coin out leaves 2 × 0.50 = 1.00.
		k.sub(out);
		assertEquals(new Sum(1.0), k.getCashSum());
		assertEquals(2, k.getCount());
		assertFalse(k.getCashUnits().containsKey(hundred));
		assertEquals(new Sum(22.0), k.getSum());
	}
}
