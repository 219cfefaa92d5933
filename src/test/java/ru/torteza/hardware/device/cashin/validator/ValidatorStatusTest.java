package ru.torteza.hardware.device.cashin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.application.JammInformer;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.reference.service.Service;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.stub.DeviceControl;

/**
 * A jam, a pulled-out cash box and a lost connection of the validator stand-in, reported through
 * its status to the listeners TerminalApplication attaches, and what they do to accepting notes.
 */
public class ValidatorStatusTest {

	private Validator validator;
	private Thread thread;
	private BaseCashManager manager;
	private Queue queue;
	private final List<ValidatorStatus> statuses = new CopyOnWriteArrayList<ValidatorStatus>();

	private final KeeperObserver observer = new KeeperObserver() {
		@Override
		public void update(Keeper keeper, Sum sum) {
		}

		@Override
		public void notifyNoMoreNeed() {
		}
	};

	@Before
	public void setUp() throws Exception {
		File dir = new File(TestHome.get(), "data/validator-status-test-" + System.nanoTime());
		queue = new Queue(new File(dir, "queue.obj").getPath(), null);
		// Every call on this server returns null; the jam event is then read back from the local
		// queue.
		ServerInterface server = (ServerInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {ServerInterface.class}, (p, m, a) -> null);
		ClientInterface client = new ClientInterface(server, queue, false);

		validator = CashInFactory.createInstance(DeviceType.ValidatorStub, new SerialPort("/dev/ttyS0"));
		JammInformer jammInformer = new JammInformer(client);
		Service service = new Service(101);
		service.setName("Коммунальные услуги");
		// The service name and the id1 value make up the jam message, "Коммунальные услуги:
		// 4951234567".
		jammInformer.setData(service, Collections.singletonMap("id1", "4951234567"));
		validator.addStatusObserver(jammInformer);
		manager = new BaseCashManager(new CashBox(new File(dir, "cash.obj").getPath(), DeviceClass.CashAcceptor),
				new CashBox(new File(dir, "coin.obj").getPath(), DeviceClass.CoinAcceptor), null);
		manager.addCashDevice(validator);
		// Added after the cash manager, so by the time a status shows up here the manager has
		// already handled it; run() waits on this list.
		validator.addStatusObserver(statuses::add); // last: heard after the cash manager
		thread = new Thread(validator, "CashAcceptorThread");
		thread.start();
		// Notes are only enabled once the device has reported Ok.
		waitFor(() -> validator.getStatus() == ValidatorStatus.Ok);
		manager.enable(null, null, null, null, observer, 1, false);
	}

	@After
	public void tearDown() throws Exception {
		manager.disable();
		// The join is bounded at 2 s, so a thread that ignores the interrupt cannot hang the run.
		thread.interrupt();
		thread.join(2000);
	}

	@Test
	public void jamIsSentToTheServerAndStopsTakingNotesUntilRecovered() throws Exception {
		// Jam and Ok are the two statuses; a note does not report a status, and the one inserted
		// during the jam is not taken.
		run(2, "validator jam", "validator note 100", "validator ok");

		Event[] events = queue.getEvents();
		assertNotNull(events);
		assertEquals(1, events.length);
		assertEquals(EventType.Jamm, events[0].getType());
		assertEquals("Коммунальные услуги: 4951234567", events[0].getMessage());
		assertEquals(new Sum(), manager.current().getSum());
		// The note inserted during the jam is counted once as an error.
		assertEquals(1, manager.getFraudOfflineErrorCount());

		run(1, "validator note 100", "validator ok");
		assertEquals(new Sum(100.0), manager.current().getSum());
	}

	@Test
	public void boxOutAndLostConnectionStopTheValidator() throws Exception {
		// The note inserted with the box out is neither taken nor counted as an error.
		run(2, "validator box out", "validator note 100", "validator box in");
		assertTrue(statuses.contains(ValidatorStatus.StackOut));
		assertEquals(new Sum(), manager.current().getSum());
		assertEquals(0, manager.getFraudOfflineErrorCount());

		// the eleventh ConnectionError in a row deactivates the device in the cash manager
		manager.disable();
		String[] offline = new String[11];
		java.util.Arrays.fill(offline, "validator offline");
		run(11, offline);
		manager.enable(null, null, null, null, observer, 1, false);
		assertFalse(validator.isEnabled());

		// Ok alone does not switch the device back on; only the next enable does.
		run(1, "validator ok");
		manager.disable();
		manager.enable(null, null, null, null, observer, 1, false);
		assertTrue(validator.isEnabled());
		run(1, "validator note 50", "validator ok");
		assertEquals(new Sum(50.0), manager.current().getSum());
	}

	/** Runs control lines; returns when the stand-in has reported the given number of statuses */
	private void run(int newStatuses, String... lines) throws Exception {
		// The count is taken before the lines run, so statuses reported earlier cannot satisfy the
		// wait.
		int expected = statuses.size() + newStatuses;
		for (String line : lines) {
			DeviceControl.execute(line);
		}
		waitFor(() -> statuses.size() >= expected);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			// The check fails with "timed out" once the 5 s deadline has passed.
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(20);
		}
	}
}
