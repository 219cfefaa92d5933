package ru.torteza.storage.cash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.slf4j.LoggerFactory;

import ru.torteza.TestHome;
import ru.torteza.hardware.currency.Cash;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.currency.Sum;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDriver;
import ru.torteza.hdw.dev.cashdisp.Factory;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.payout.PayoutFacade;
import ru.torteza.payout.PayoutListener;
import ru.torteza.payout.PayoutRequest;
import ru.torteza.payout.PayoutResult;
import ru.torteza.stub.DeviceControl;

/**
 * Counts of the bill dispenser's cassettes, kept by the Store, as notes are loaded, paid out,
 * rejected and collected, and after a reload of the driver from the same data folder.
 */
public class StoreTest {

	private static final Denomination R100 = Cash.getBill("RUB", 100);
	private static final Denomination R500 = Cash.getBill("RUB", 500);

	@Test
	public void cassetteCountsFollowPayoutsAndSurviveAReload() throws Exception {
		// A new folder for each run (nanoTime), so counts saved by earlier runs are not loaded.
		String dataDir = new File(TestHome.get(), "data/store-test-" + System.nanoTime() + "/dispenser/bill").getPath();
		CashDispenserDriver cdm = create(dataDir);
		// Cassette 0 holds 50 x 100 and cassette 1 holds 10 x 500.
		DeviceControl.execute("cdm fill 0 100 50");
		DeviceControl.execute("cdm fill 1 500 10");
		PayoutFacade.registerDevice(cdm.getCashOutModule());

		Store store = cdm.getCashOutModule().getStore();
		try {
			// 700 = 1 x 500 + 2 x 100, which leaves 48 x 100 and 9 x 500.
			assertEquals(map(R500, 1, R100, 2), pay(700).getTotals().getCounts());

			// the 500 cassette jams during the payout: the notes it holds back go to the reject box
			ru.torteza.payout.Payout payout = PayoutFacade.precalc(new PayoutRequest(new Sum(1100.0, "RUB"), "greedy"));
			// The plan is made before the jam, so it counts on box 1.
			DeviceControl.execute("cdm jam 1");
			assertTrue(pay(payout).getTotals().isEmpty());
			assertEquals(map(R100, 48), store.getAvailable().getCounts()); // jammed box 1 is left out

			Store reloaded = create(dataDir).getCashOutModule().getStore();
			// The driver reloads the counts from dataDir. The 9 x 500 are split into 7 left in box
			// 1 and 2 in box 3.
			assertEquals(map(R100, 48), reloaded.getBoxes()[0].getCounts());
			assertEquals(map(R500, 7), reloaded.getBoxes()[1].getCounts());
			assertEquals(map(R500, 2), reloaded.getBoxes()[3].getCounts());
		} finally {
			for (Box b : store.getBoxes()) { // leave nothing to pay out for other tests
				// reset with nulls empties the box, and the emptied counts are saved as well.
				b.reset(null, null, null);
			}
		}
		// A fresh driver on the same folder finds nothing to pay.
		assertEquals(0, create(dataDir).getCashOutModule().getStore().getAvailable().getCounts().size());
	}

	/** Refills, collections and moves reach the listeners; a changed layout starts afresh */
	@Test
	public void listenersHearChangesAndANewLayoutStartsEmpty() throws Exception {
		String dir = new File(TestHome.get(), "data/store-test-" + System.nanoTime()).getPath();
		BoxInfo[] layout = {new BoxInfo(BoxInfo.DISPENSE, 100), new BoxInfo(BoxInfo.REJECT, 50)};
		Store store = new Store(dir, layout);
		List<String> heard = new CopyOnWriteArrayList<String>();
		store.addListener(new StoreListener() {
			@Override
			public void onChange(int box, Denomination d) {
				heard.add("change " + box + " " + d);
			}

			@Override
			public void onTransfers(List<Transfer> transfers) {
				heard.add("transfers " + transfers.size());
			}

			@Override
			public void onCollect(Collection c) {
				heard.add("collect " + c.getBoxId() + " " + c.getCounts());
			}

			@Override
			public void onRefill(Box box, Map<Denomination, Integer> counts) {
				heard.add("refill " + box.getId() + " " + counts);
			}
		});
		// 10 added, then 3 dispensed and 2 moved, leaves 5 x 100 in box 0.
		store.getBoxes()[0].add(R100, 10);
		store.dispensed(0, R100, 3);
		Cash moved = new Cash();
		moved.add(R100, 2);
		store.transferred(Collections.singletonList(new Transfer(0, 1, moved)));
		store.getBoxes()[1].reset(R500, 5, null); // collected, then loaded with 5 x 500

		// Each call fires its own event in call order. The transfer list gives one event. reset
		// gives a collect of the 2 notes moved in, then a refill.
		assertEquals("[refill 0 {100 RUB=10}, change 0 100 RUB, transfers 1, collect 1 {100 RUB=2}, refill 1 {500 RUB=5}]",
				heard.toString());
		Store reloaded = new Store(dir, layout);
		assertEquals(map(R100, 5), reloaded.getBoxes()[0].getCounts());
		assertEquals(map(R500, 5), reloaded.getBoxes()[1].getCounts());
		assertEquals(map(R100, 5), reloaded.getAvailable().getCounts()); // the reject box is not paid out

		// A different layout on the same folder does not take the saved counts.
		Store other = new Store(dir, new BoxInfo[] {new BoxInfo(BoxInfo.DISPENSE, 100)});
		assertEquals(0, other.getBoxes()[0].getCount());
	}

	private static CashDispenserDriver create(String dataDir) {
		return Factory.createBill("cdmstub", new SerialPort("/dev/ttyS3"), dataDir, LoggerFactory.getLogger("cdm"));
	}

	private static PayoutResult pay(int sum) throws InterruptedException {
		return pay(PayoutFacade.precalc(new PayoutRequest(new Sum((double) sum, "RUB"), "greedy")));
	}

	private static PayoutResult pay(ru.torteza.payout.Payout payout) throws InterruptedException {
		// Capacity 1: a second result from one payout would make add throw.
		BlockingQueue<PayoutResult> results = new ArrayBlockingQueue<PayoutResult>(1);
		payout.makePayout(listener(results));
		// Waits at most 5 s, so a missing result fails the test instead of hanging it.
		PayoutResult result = results.poll(5, TimeUnit.SECONDS);
		assertNotNull(result);
		return result;
	}

	private static PayoutListener listener(BlockingQueue<PayoutResult> results) {
		return new PayoutListener() {
			@Override
			public void onProgress(List<Sum> sums) {
			}

			@Override
			public void onResult(PayoutResult result) {
				results.add(result);
			}
		};
	}

	/**
	 * Pairs of denomination and count, e.g. map(R500, 1, R100, 2).
	 */
	private static Map<Denomination, Integer> map(Object... pairs) {
		// TreeMap needs Denomination to be Comparable. Equality with getCounts compares entries
		// whatever map class it returns.
		Map<Denomination, Integer> m = new java.util.TreeMap<Denomination, Integer>();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put((Denomination) pairs[i], (Integer) pairs[i + 1]);
		}
		return m;
	}
}
