package ru.torteza.cards.v2.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.TestHome;
import ru.torteza.application.BusinessDayCloser;
import ru.torteza.cards.stub.CardCentreStub;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.connector.model.OperationPurchaseResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.stub.DeviceControl;

/**
 * Card sales through the card module as the kiosk joins it (CardApplication from conf.xml, the
 * manager in CardModuleStore), the card reader and PIN pad stand-ins driven through DeviceControl,
 * and the card centre stand-in on a free local port.
 */
public class CardModuleTest {

	/**
	 * One limit for UI events, operation outcomes and the closing stamp.
	 */
	private static final long WAIT = 10000L;

	private static File root;
	private static File centreDir;
	private static File workDir;
	private static HttpServer server;

	private final Ui ui = new Ui();

	@BeforeClass
	public static void startCentre() throws Exception {
		root = new File(TestHome.get(), "card-module-test");
		// Leftovers from an earlier run are removed so balances start from the copied
		// cards.properties.
		FileUtils.deleteQuietly(root);
		centreDir = new File(root, "centre");
		FileUtils.copyFileToDirectory(TestHome.file("cardcentre/cards.properties"), centreDir);
		// Port 0: conf.xml is written after the start, with the port the stub actually bound.
		server = new CardCentreStub(centreDir).start(0);
		workDir = new File(root, "module");
		workDir.mkdirs();
		String conf = "<card-module>\n"
				+ "<host url=\"http://localhost:" + server.getAddress().getPort() + "/card\" timeout=\"5\"/>\n"
				+ "<terminal id=\"10000001\" merchant=\"900000000000001\" currency=\"643\"/>\n"
				+ "<card-reader name=\"CardReader\" port=\"CARDREADER\"/>\n"
				+ "<epp name=\"Epp\" port=\"PINPAD\"/>\n"
				+ "<timeouts card=\"5\" pin=\"5\" take=\"3\"/>\n"
				+ "</card-module>\n";
		Files.write(new File(workDir, "conf.xml").toPath(), conf.getBytes(StandardCharsets.UTF_8));
		startModule();
	}

	/** What TerminalApplication does at start */
	private static void startModule() throws Exception {
		CardApplication app = new CardApplication(workDir.getAbsolutePath(), null, null);
		// Called again in saleNotCommittedIsReversedAfterRestart to stand for a kiosk restart; it
		// replaces the manager in the shared store.
		CardModuleStore.getInstance().setManager(app.getManager());
		CardModuleStore.getInstance().setCardReaderOnly(app.isCardReaderOnly());
	}

	@AfterClass
	public static void stopCentre() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Before
	public void ready() {
		// The store is shared by all tests and JUnit fixes no order, so every test must end with
		// nothing left to reverse.
		assertTrue("card module ready", CardModuleStore.getInstance().isReady());
	}

	@Test
	public void cardSaleApprovedTakesTheBalance() throws Exception {
		CardModuleStore store = CardModuleStore.getInstance();
		CardModule cm = store.openSession(ui);
		Result r = new Result();
		cm.purchase(new FinanceOperation(10050, 50), r);
		ui.await(UserInterfaceEvent.CARD_REQUIRE);
		DeviceControl.execute("cardreader card 4276000000000017 3012");
		ui.enterPin("1234");
		r.await();

		assertNull(r.error);
		assertNotNull(r.result.getRrn());
		// The PAN comes back masked: the first six and the last four digits stay.
		assertEquals("427600******0017", r.cardInfo.getPan());
		assertTrue(r.cardInfo.getRawCheque(), r.cardInfo.getRawCheque().contains("100.50 RUB"));
		// Amounts are in kopecks: 10050 is the "100.50 RUB" on the cheque, taken from 1500000.
		assertEquals(1500000 - 10050, balance("4276000000000017"));

		closeAndTakeCard(true);
		assertTrue(store.isReady());
	}

	@Test
	public void wrongPinAndLackOfMoneyAreDeclined() throws Exception {
		CardModuleStore store = CardModuleStore.getInstance();
		CardModule cm = store.openSession(ui);
		Result r = new Result();
		cm.purchase(new FinanceOperation(10000, 0), r);
		ui.await(UserInterfaceEvent.CARD_REQUIRE);
		DeviceControl.execute("cardreader card 4276000000000025");
		ui.enterPin("9999");
		r.await();
		assertEquals(CardModuleError.ERROR_WRONG_PIN, r.error);
		// One wrong PIN leaves two tries, and the centre's balance is not touched.
		assertTrue(ui.seen.contains(UserInterfaceEvent.PIN_TRY_LEFT_2));
		assertEquals(25000, balance("4276000000000025"));
		assertTrue("a declined sale leaves nothing to reverse", store.isReady());

		// the same card, the right PIN, more than the balance
		r = new Result();
		// The card is still in the reader, so no CARD_REQUIRE is waited for; only the PIN is asked
		// again.
		cm.purchase(new FinanceOperation(30000, 0), r);
		ui.enterPin("4321");
		r.await();
		// A refusal for lack of money comes back as ERROR_HOST, with the balance unchanged.
		assertEquals(CardModuleError.ERROR_HOST, r.error);
		assertEquals(25000, balance("4276000000000025"));

		closeAndTakeCard(true);
		assertTrue(store.isReady());
	}

	@Test
	public void saleNotCommittedIsReversedAfterRestart() throws Exception {
		CardModuleStore store = CardModuleStore.getInstance();
		CardModule cm = store.openSession(ui);
		Result r = new Result();
		cm.purchase(new FinanceOperation(5000, 0), r);
		ui.await(UserInterfaceEvent.CARD_REQUIRE);
		DeviceControl.execute("cardreader card 2200000000000012");
		ui.enterPin("0000");
		r.await();
		assertNull(r.error);
		assertEquals(700000 - 5000, balance("2200000000000012"));

		// the cheque could not be printed: the payment module closes without commit
		closeAndTakeCard(false);
		// Closing without commit leaves the sale to be reversed, and the flag is still set after
		// startModule below.
		assertTrue(store.isNeedReverse());

		// the kiosk restarts and reverses at start
		startModule();
		assertTrue(store.isNeedReverse());
		assertTrue(store.reverse());
		assertTrue(store.isReady());
		assertEquals(700000, balance("2200000000000012"));
		// A reverse with nothing pending reports success.
		assertTrue("nothing left to reverse", store.reverse());
	}

	@Test
	public void saleWithoutAnswerStaysToReverseUntilTheCentreIsBack() throws Exception {
		CardModuleStore store = CardModuleStore.getInstance();
		CardModule cm = store.openSession(ui);
		Result r = new Result();
		cm.purchase(new FinanceOperation(7000, 0), r);
		ui.await(UserInterfaceEvent.CARD_REQUIRE);
		DeviceControl.execute("cardreader card 4276000000000017");
		// The port is kept so the restarted stub answers on the one written into conf.xml.
		int port = server.getAddress().getPort();
		// Stopped before the PIN, so the sale request cannot reach the centre.
		server.stop(0);
		try {
			ui.enterPin("1234");
			r.await();
			assertEquals(CardModuleError.ERROR_HOST, r.error);
			closeAndTakeCard(false);
			assertTrue(store.isNeedReverse());
			assertFalse("no reversal without the centre", store.reverse());
			assertTrue(store.isNeedReverse());
		} finally {
			// Restarted in finally so later tests still find a centre when an assertion above
			// fails.
			server = new CardCentreStub(centreDir).start(port);
		}
		// the centre never saw the sale: nothing to reverse there, the module is ready again
		assertTrue(store.reverse());
		assertTrue(store.isReady());
	}

	@Test
	public void businessDayIsClosedWhenAClosingWasMissed() throws Exception {
		File stamp = new File(TestHome.get(), "data/closedaytime.obj");
		stamp.getParentFile().mkdirs();
		Calendar c = Calendar.getInstance();
		// Every day is scheduled two minutes ago, so the latest scheduled time has already passed
		// when the closer starts.
		c.add(Calendar.MINUTE, -2);
		CloseDaySchedule schedule = new CloseDaySchedule();
		for (CloseDaySchedule.Day d : CloseDaySchedule.Day.values()) {
			schedule.setTime(d, new CloseDaySchedule.Time(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)));
		}

		// the last closing was two days ago: the day is closed at start
		Date old = new Date(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
		writeStamp(stamp, old);
		int closings = closings();
		new BusinessDayCloser(schedule, Logger.getLogger("cardmodule")).startScheduler();
		long end = System.currentTimeMillis() + WAIT;
		while (readStamp(stamp).equals(old) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertFalse("closing time written", readStamp(stamp).equals(old));
		// Exactly one closing reaches the centre's journal.
		assertEquals(closings + 1, closings());

		// closed after the last scheduled time: nothing to do
		new BusinessDayCloser(schedule, Logger.getLogger("cardmodule")).startScheduler();
		// The stamp now lies after the last scheduled time; a second lets a wrong extra closing
		// show up in the journal.
		Thread.sleep(1000);
		assertEquals(closings + 1, closings());
	}

	// ---- helpers

	private void closeAndTakeCard(boolean commit) throws InterruptedException {
		// Without commit the sale stays to be reversed; the card is taken only after TAKE_CARD.
		CardModuleStore.getInstance().closeSession(commit);
		ui.await(UserInterfaceEvent.TAKE_CARD);
		DeviceControl.execute("cardreader take");
		ui.await(UserInterfaceEvent.SESSION_CLOSED);
	}

	private static long balance(String pan) throws Exception {
		return new CardCentreStubBalance(centreDir).of(pan);
	}

	/** Balances as the centre keeps them in its cards.properties */
	private static class CardCentreStubBalance {
		private final File dir;

		CardCentreStubBalance(File dir) {
			this.dir = dir;
		}

		long of(String pan) throws Exception {
			for (String l : Files.readAllLines(new File(dir, "cards.properties").toPath(), StandardCharsets.UTF_8)) {
				if (l.startsWith(pan + "=")) {
					// The value after "pan=" is split on ';' and its second field is the balance
					// in kopecks.
					return Long.parseLong(l.substring(pan.length() + 1).split(";")[1]);
				}
			}
			throw new AssertionError("no card " + pan);
		}
	}

	private static int closings() throws Exception {
		File j = new File(centreDir, "journal.txt");
		int n = 0;
		if (j.exists()) {
			for (String l : Files.readAllLines(j.toPath(), StandardCharsets.UTF_8)) {
				// A closing is a journal line with "closeday" as a tab-delimited field.
				if (l.contains("\tcloseday\t")) {
					n++;
				}
			}
		}
		return n;
	}

	private static void writeStamp(File f, Date d) throws Exception {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
			out.writeObject(d);
		}
	}

	private static Date readStamp(File f) throws Exception {
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
			return (Date) in.readObject();
		} catch (java.io.EOFException e) {
			// The closer may be halfway through writing the stamp when it is read.
			return new Date(0); // being written
		}
	}

	/** The screen: runs every callback at once and records the events */
	private static class Ui implements UserInterfaceEventListener {
		final BlockingQueue<UserInterfaceEvent> events = new LinkedBlockingQueue<UserInterfaceEvent>();
		final List<UserInterfaceEvent> seen = new CopyOnWriteArrayList<UserInterfaceEvent>();
		final BlockingQueue<String> pinEdits = new LinkedBlockingQueue<String>();

		@Override
		public void onEvent(UserInterfaceEvent event, Runnable callback) {
			seen.add(event);
			events.add(event);
			if (callback != null) {
				callback.run();
			}
		}

		void await(UserInterfaceEvent e) throws InterruptedException {
			long end = System.currentTimeMillis() + WAIT;
			UserInterfaceEvent got;
			do {
				// The deadline is shared by all polls, and max(1, …) keeps the timeout positive;
				// events before the awaited one are consumed and dropped.
				got = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (got == null) {
					fail("no " + e + ", events: " + seen);
				}
			} while (got != e);
		}

		/** Types the PIN once the pad asks for it */
		void enterPin(String pin) throws InterruptedException {
			// Only a pad edit after this call counts as the prompt.
			pinEdits.clear();
			long end = System.currentTimeMillis() + WAIT;
			while (pinEdits.poll(50, TimeUnit.MILLISECONDS) == null) {
				if (System.currentTimeMillis() > end) {
					fail("PIN not asked for, events: " + seen);
				}
				// The pad is cleared until it reports an edit, which shows the PIN is being read;
				// the digits are typed only then.
				DeviceControl.execute("pinpad clear");
			}
			DeviceControl.execute("pinpad pin " + pin);
		}

		@Override
		public void onPinEdit(String pin) {
			pinEdits.add(pin);
		}

		@Override
		public void onSelectItem(String title, Map<String, Object> items, SelectItemListener listener) {
		}

		@Override
		public void onInputForm(String screenId, Map<String, String> initData, InputFormListener listener) {
			// Forms and cash requests are cancelled so a sale never waits on a screen this test
			// does not fill.
			listener.onCancel();
		}

		@Override
		public void onCashRequire(boolean isEmitent, AccountInfo accountInfo, CashRequireListener listener) {
			listener.onCancel();
		}

		@Override
		public void onBalance(OperationBalanceResult result, CardInfo cardInfo, Runnable callback) {
			callback.run();
		}

		@Override
		public void onDialog(String dialog, String message, Map<String, Object> args, DialogListener listener) {
		}
	}

	private static class Result implements CardModuleResultListener<OperationPurchaseResult> {
		/**
		 * Counted down by either an error or a result, whichever comes first.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		volatile CardModuleError error;
		volatile OperationPurchaseResult result;
		volatile CardInfo cardInfo;

		@Override
		public void onError(CardModuleError error, String message, CardInfo cardInfo) {
			this.error = error;
			this.cardInfo = cardInfo;
			done.countDown();
		}

		@Override
		public void onCardData(CardData cardData) {
		}

		@Override
		public void onResult(OperationPurchaseResult result, CardInfo cardInfo) {
			this.result = result;
			this.cardInfo = cardInfo;
			done.countDown();
		}

		void await() throws InterruptedException {
			assertTrue("no outcome of the operation", done.await(WAIT, TimeUnit.MILLISECONDS));
		}
	}
}
