package ru.torteza.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SumTest {

	/** Fractional amounts are rounded half up to kopecks, wherever the double comes from */
	@Test
	public void roundsFractionalAmountsHalfUpToKopecks() {
		// parsed amounts with a half kopeck, and doubles that sit just under the half
		assertEquals("1.01", new Sum(Double.parseDouble("1.005")).toString());
		// As doubles, 2.675, 10.135 and 0.35 * 3 (1.0499999999999998) sit just under the half, yet
		// still round up.
		assertEquals("2.68", new Sum(2.675).toString());
		assertEquals("10.14", new Sum(10.135).toString());
		assertEquals("1.05", new Sum(0.35 * 3).toString());
		// A negative half rounds away from zero: -1.005 is -101 kopecks.
		assertEquals(-101, new Sum(-1.005).getMinorSum());
		// commissions 1.5 % of 201.00 and 0.9 % of 15.00, conversions by a rate
		assertEquals("3.02", new Sum(201.0).mul(0.015).toString());
		assertEquals("0.14", new Sum(15.0).mul(0.009).toString());
		assertEquals("1.11", new Sum(100.0).div(90.0).toString());
		assertEquals("3.13", new Sum(7.0).div(2.24).toString());
	}

	/**
	 * Sums of kopecks add up exactly; an int is a number of kopecks (new Sum(int), getBasicSum(), as
	 * the first-commit callers count), a double a number of roubles; null counts as zero
	 */
	@Test
	public void addsExactlyAndCountsBasicUnitsInKopecks() {
		Sum s = new Sum();
		for (int i = 0; i < 10; i++) {
			// Ten doubles 0.1 added do not make 1.0, but ten Sums do.
			s = s.add(new Sum(0.1));
		}
		assertEquals(new Sum(1.0), s);
		assertEquals(new Sum(0.3), new Sum(0.1).add(new Sum(0.2)));
		assertEquals(new Sum(0.01), new Sum(10.0).sub(new Sum(9.99)));
		// An int is kopecks: 10000 is 100.00.
		assertEquals(new Sum(100.0), new Sum(10000));
		assertEquals(1, new Sum(0.01).getBasicSum());
		assertEquals(1099, new Sum(10.99).getBasicSum());
		assertEquals(new Sum(1099), new Sum(new Sum(10.99).getBasicSum()));
		// The remainder of 0.23 divided by 0.10 is 0.03.
		assertEquals(new Sum(0.03), new Sum(0.23).divRest(new Sum(0.1)));
		assertEquals(new Sum(150.0), new Sum(50.0).mul(3));
		assertTrue(new Sum(0.01).compareTo(null) > 0);
		assertEquals(new Sum(5.0), new Sum(5.0).add(null));
	}
}
