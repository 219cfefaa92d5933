package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.module.payment.PayDetector;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.Commission;
import ru.torteza.service.comission.CommissionStep;
import ru.torteza.service.comission.CommissionType;
import ru.torteza.service.comission.CommissionUnit;
import ru.torteza.service.comission.FeeSum;
import ru.torteza.service.comission.SumResult;

public class CommissionCalculatorTest {

	private static Commission direct(double percent, double fixed) {
		return new Commission(1, "c", CommissionType.Direct, percent, new Sum(fixed));
	}

	private static SumResult paid(double in, Commission c, Sum minComm, boolean ignoreMinMax) {
		return CommissionCalculator.calculateSumResult(new Sum(in), c, minComm, null, ignoreMinMax);
	}

	private static void assertResult(double out, double commission, double change, SumResult r) {
		assertEquals("out", new Sum(out), r.getOut());
		assertEquals("commission", new Sum(commission), r.getCommission());
		assertEquals("change", new Sum(change), r.getChange());
	}

	/** A 100 rouble note for the sample service 101 (1%, Direct), as the cash payment module counts it */
	@Test
	public void payDetectorCountsNoteBySampleServiceRules() throws Exception {
		// Prepares app.home before the reference and cash singletons are first used.
		TestHome.get();
		MenuItem mi = ReferenceManager.getInstance().getMenu().getTypes()[0].getMenuItems()[0];
		Service s = mi.getService();
		PayDetector pd = new PayDetector(s, mi.getCommission(), s.getMinSum(), s.getMaxSum(), null, new Date(), null,
				mi.isIgnoreMinMaxCommission(), null);
		Keeper k = new Keeper();
		k.addCash(CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum(100.0)));
		SumResult r = pd.calculate(k);
		// 1% of 100 is 1.00, leaving 99 for the payment and no change.
		assertResult(99, 1, 0, r);
		assertEquals(new Sum(100.0), r.getCash());
	}

	@Test
	public void stepsByThresholdAndPaymentSource() {
		Commission c = direct(5, 0);
		c.setSteps(Arrays.asList(new CommissionStep(new Sum(0), 3, new Sum(0), null),
				new CommissionStep(new Sum(500.0), 2, new Sum(10.0), null),
				new CommissionStep(new Sum(100.0), 0, new Sum(0), "BANKCARD")));
		// 3% of 400 = 12. For 500, 2% = 10 plus the fixed 10 gives 20; for 1000, 20 + 10 = 30.
		assertResult(388, 12, 0, paid(400, c, null, false)); // below 500: 3%
		assertResult(480, 20, 0, paid(500, c, null, false)); // from 500 on: 2% + 10
		assertResult(970, 30, 0, paid(1000, c, null, false));
		// the card step does not apply to cash, but to a card payment it does
		assertEquals(new Sum(0), c.getFee(new Sum(400.0), "BANKCARD"));
	}

	@Test
	public void fixedPlusPercentMinimumAndRoundingToKopecks() {
		// 2.5% of 100 = 2.50, plus the fixed 10 gives 12.50.
		assertResult(87.5, 12.5, 0, paid(100, direct(2.5, 10), null, false));
		// 1% of 99.99 is 0.9999: one kopeck rounding gives 1.00
		assertResult(98.99, 1, 0, paid(99.99, direct(1, 0), null, false));
		// 1.5% of 10.10 = 0.1515 -> 0.15
		assertResult(9.95, 0.15, 0, paid(10.10, direct(1.5, 0), null, false));
		// minimum commission of the service, unless the menu item ignores it
		assertResult(90, 10, 0, paid(100, direct(1, 0), new Sum(10.0), false));
		// The minimum of 10 raised the 1.00 commission in the case above; here the menu item
		// ignores it.
		assertResult(99, 1, 0, paid(100, direct(1, 0), new Sum(10.0), true));
		// a commission that takes everything leaves nothing to pay
		assertResult(0, 0, 0, paid(5, direct(0, 10), null, false));
		// the service commission applies when the menu item has none
		SumResult r = CommissionCalculator.calculateSumResult(new Sum(100.0), null, null, direct(3, 0), false);
		// With no menu item commission, the service's 3% applies: 3 of 100.
		assertResult(97, 3, 0, r);
	}

	@Test
	public void directAndReverseSumToInsert() {
		Commission d = direct(1, 0);
		Commission rev = new Commission(2, "r", CommissionType.Reverse, 5, new Sum(0));
		// Direct: the least sum from which 99.00 remains after 1%
		assertEquals(new Sum(100.0), CommissionCalculator.calculate(new Sum(99.0), d, null, new Date(), "CASH", false, null));
		// Reverse: 5% of the payment on top
		assertEquals(new Sum(105.0), CommissionCalculator.calculate(new Sum(100.0), rev, null, new Date(), "CASH", false, null));
		// Of 105 inserted, 100 is paid and 5 is commission. Next, 33 plus 5% = 34.65, which the
		// rounding flag takes up to 35.
		assertResult(100, 5, 0, paid(105, rev, null, false));
		// rounded up to whole roubles for the validator
		assertEquals(new Sum(35.0), CommissionCalculator.calculate(new Sum(33.0), rev, null, new Date(), "CASH", false,
				null, true));
		// A null sum gives null, not zero.
		assertNull(CommissionCalculator.calculate((Sum) null, d, null, new Date(), "CASH", false, null));
		// with a provider fee of 50 kopecks + 1% of the payment
		FeeSum fee = new FeeSum();
		fee.setFee(50);
		fee.setFeePercent(1.0);
		assertEquals(new Sum(102.53),
				CommissionCalculator.calculate(new Sum(100.0), d, null, new Date(), "CASH", false, fee));
	}

	@Test
	public void operationSumGivesChangeOrNothing() {
		Commission d = direct(1, 0);
		SumResult r = CommissionCalculator.calculate(new Sum(200.0), null, d, null, null, new Sum(99.0), null, null,
				new Date(), "CASH", false, null, null);
		// 99 to pay plus 1% needs 100; the other 100 of the 200 is change.
		assertResult(99, 1, 100, r);
		r = CommissionCalculator.calculate(new Sum(50.0), null, d, null, null, new Sum(99.0), null, null, new Date(),
				"CASH", false, null, null);
		// 50 is below the 100 needed, so nothing is paid and nothing is taken.
		assertResult(0, 0, 0, r);
		// without an operation sum the maximum caps the payment, the rest is change
		r = CommissionCalculator.calculate(new Sum(500.0), null, d, null, null, null, new Sum(200.0), null, new Date(),
				"CASH", false, null, null);
		assertEquals(new Sum(200.0), r.getOut());
		// Out, commission and change together account for the whole 500 inserted.
		assertEquals(new Sum(500.0), r.getOut().add(r.getCommission()).add(r.getChange()));
	}

	/** The fixed fee for a note is not taken for a coin (unit ids name one unit, note or coin) */
	@Test
	public void unitFeeTakenForItsNoteOnly() {
		// Cash units come from the test home, so it must be prepared first.
		TestHome.get();
		CashFactory cf = CashFactory.getDefaultInstance();
		Commission c = direct(0, 0);
		CommissionUnit u = new CommissionUnit();
		// The fee is bound to the id of the 100 note alone.
		u.setCashUnit(cf.getCashUnitByNominal(new Sum(100.0)).getId());
		u.setFixedValue(new Sum(5.0));
		c.setUnits(Arrays.asList(u));
		Keeper note = new Keeper();
		note.addCash(cf.getCashUnitByNominal(new Sum(100.0)));
		SumResult r = CommissionCalculator.calculate(new Sum(100.0), note, c, null, null, null, null, null, new Date(),
				"CASH", false, null, null);
		// A fixed 5 for the note and no percent leaves 95 to pay.
		assertResult(95, 5, 0, r);
		Keeper coins = new Keeper();
		coins.addCash(cf.getCoinUnitByNominal(new Sum(5.0)), 20);
		r = CommissionCalculator.calculate(new Sum(100.0), coins, c, null, null, null, null, null, new Date(), "CASH",
				false, null, null);
		// Twenty 5-rouble coins make the same 100, but the note's fee does not apply.
		assertResult(100, 0, 0, r);
	}
}
