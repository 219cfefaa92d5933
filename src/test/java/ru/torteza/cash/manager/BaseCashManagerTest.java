package ru.torteza.cash.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.stub.DeviceControl;

/**
 * Notes inserted into the validator stand-in reach the cash manager, the keeper, its observer and
 * the cash box, joined as TerminalApplication joins them.
 */
public class BaseCashManagerTest {

	private File dir;
	private CashBox cashBox;
	private Validator validator;
	private Thread thread;
	private BaseCashManager manager;
	private final AtomicInteger programRejects = new AtomicInteger();
	private final List<Sum> heard = new CopyOnWriteArrayList<Sum>();
	private final AtomicInteger noMoreNeed = new AtomicInteger();

	private final KeeperObserver observer = new KeeperObserver() {
		@Override
		public void update(Keeper keeper, Sum sum) {
			heard.add(sum);
		}

		@Override
		public void notifyNoMoreNeed() {
			noMoreNeed.incrementAndGet();
		}
	};

	@Before
	public void setUp() throws Exception {
		// A fresh directory per test, so the cash box files of one test never reach another.
		dir = new File(TestHome.get(), "data/cash-manager-test-" + System.nanoTime());
		cashBox = new CashBox(new File(dir, "cash-acceptor.obj").getPath(), DeviceClass.CashAcceptor);
		CashBox coinBox = new CashBox(new File(dir, "coin-acceptor.obj").getPath(), DeviceClass.CoinAcceptor);
		validator = CashInFactory.createInstance(DeviceType.ValidatorStub, new SerialPort("/dev/ttyS0"));
		thread = new Thread(validator, "CashAcceptorThread");
		thread.start();
		waitFor(() -> validator.getStatus() == ValidatorStatus.Ok);
		manager = new BaseCashManager(cashBox, coinBox, programRejects::incrementAndGet);
		manager.addCashDevice(validator);
	}

	@After
	public void tearDown() throws Exception {
		thread.interrupt();
		// Bounded, so a validator thread that ignores the interrupt cannot hang the run.
		thread.join(2000);
	}

	@Test
	public void noteFromValidatorReachesKeeperObserverAndCashBoxThatSurvivesReload() throws Exception {
		manager.enable(null, new Sum(1000.0), null, null, observer, 1, false);
		// enable tells the observer at once, with a zero sum.
		assertEquals(Collections.singletonList(new Sum()), heard); // the starting state

		DeviceControl.execute("validator note 100");
		waitFor(() -> heard.size() == 2);

		assertEquals(new Sum(100.0), heard.get(1));
		assertEquals(new Sum(100.0), manager.current().getSum());
		// The validator's limit drops to what the payment still takes: 1000 - 100 = 900.
		assertEquals(new Sum(900.0), validator.getMaxSum());
		Keeper session = manager.disable();
		assertEquals(new Sum(100.0), session.getSum());
		CashUnit hundred = CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum(100.0));
		CashBox reloaded = new CashBox(new File(dir, "cash-acceptor.obj").getPath(), DeviceClass.CashAcceptor);
		// The note is in the cash box file too, not only in memory.
		assertEquals(Integer.valueOf(1), reloaded.getKeeper().getCashUnits().get(hundred));
	}

	/** Notes over the limit, not allowed, under the first-note minimum or after disable are returned */
	@Test
	public void refusesNotesBreakingTheRulesOfThePayment() throws Exception {
		CashFactory f = CashFactory.getDefaultInstance();
		Keeper parent = new Keeper();
		parent.addCash(f.getCashUnitByNominal(new Sum(500.0)));
		// 500 carried over, max 700: only 100, 200 (and 50 is not in the allowed set)
		manager.enable(parent, new Sum(700.0), unitsOf(100, 200, 500), null, observer, 1, null, null, null, null,
				null, false, new Sum(50.0));
		// The carried keeper becomes the current one and is not copied.
		assertSame(parent, manager.current());
		// 700 maximum minus the 500 carried over.
		assertEquals(new Sum(200.0), validator.getMaxSum());

		insert("validator note 500"); // over the maximum
		insert("validator note 50"); // not allowed
		// Of the two notes refused above, only one reaches this counter.
		assertEquals(1, programRejects.get());
		insert("validator note 200");
		assertEquals(new Sum(700.0), manager.current().getSum());
		assertEquals(new Sum(200.0), heard.get(heard.size() - 1));
		// The maximum is reached, so the validator takes nothing more.
		assertEquals(new Sum(0), validator.getMaxSum());
		Keeper session = manager.disable();
		assertEquals(new Sum(700.0), session.getSum());
		// Refused: the box total at the end has no second 100.
		insert("validator note 100"); // disabled

		// first note below the minimum; then a note while the payment needs no more money
		manager.enable(null, null, null, null, observer, 1, null, null, null, null, null, false, new Sum(100.0));
		insert("validator note 50");
		insert("validator note 100");
		assertEquals(new Sum(100.0), manager.current().getSum());
		insert("validator note 50"); // the minimum holds for the first note only
		assertEquals(new Sum(150.0), manager.current().getSum());
		// With this set, a note is refused and the observer is told once that no more money is
		// needed.
		manager.setNotTakeBills(true);
		insert("validator note 10");
		assertEquals(1, noMoreNeed.get());
		assertEquals(new Sum(150.0), manager.disable().getSum());

		CashBox reloaded = new CashBox(new File(dir, "cash-acceptor.obj").getPath(), DeviceClass.CashAcceptor);
		// 200 + 100 + 50 = 350; the refused notes never reached the box.
		assertEquals(new Sum(350.0), reloaded.getKeeper().getSum()); // 200, 100 and 50 only
	}

	/** Runs a control line and waits until the validator stand-in has handled it */
	private void insert(String line) throws Exception {
		CountingStatus marker = new CountingStatus();
		validator.addStatusObserver(marker);
		DeviceControl.execute(line);
		DeviceControl.execute("validator ok"); // queued after the line: heard once the line is done
		waitFor(() -> marker.count.get() > 0);
	}

	private static class CountingStatus implements ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener {
		final AtomicInteger count = new AtomicInteger();

		@Override
		public void update(ValidatorStatus status) {
			count.incrementAndGet();
		}
	}

	private static java.util.Set<CashUnit> unitsOf(int... nominals) {
		java.util.Set<CashUnit> set = new java.util.HashSet<CashUnit>();
		for (int n : nominals) {
			CashUnit cu = CashFactory.getDefaultInstance().getCashUnitByNominal(new Sum((double) n));
			assertNotNull(cu);
			set.add(cu);
		}
		return set;
	}

	static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// Checked before each sleep, so a condition never met fails after about 5 s.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
