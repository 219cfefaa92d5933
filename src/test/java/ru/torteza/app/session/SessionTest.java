package ru.torteza.app.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import ru.torteza.TestHome;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.cash.CashFactory;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.input.model.InputElement;
import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ConnectorType;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;

/**
 * The session kept in data/session.obj of the home: the customer's money and the payment survive a
 * restart of the kiosk, which then turns the money left into a cancelled payment in the queue
 * (what TerminalApplication does at start).
 */
public class SessionTest {

	/**
	 * The singleton found before the test. It is put back afterwards so later tests in this JVM
	 * keep it.
	 */
	private Session before;
	private File file;
	private byte[] saved;

	@Before
	public void keepSession() throws Exception {
		TestHome.get();
		before = Session.getInstance();
		file = new File(TestHome.get(), "data/" + Session.FILE_NAME);
		// The file's bytes, or null if there was none. putSessionBack writes them back or deletes
		// the file.
		saved = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	@After
	public void putSessionBack() throws Exception {
		if (saved != null) {
			Files.write(file.toPath(), saved);
		} else {
			file.delete();
		}
		setInstance(before);
	}

	@Test
	public void moneyLeftInTheSessionBecomesACancelledPaymentAfterRestart() throws Exception {
		CashFactory cf = CashFactory.getDefaultInstance();
		CashUnit note = cf.getCashUnitByNominal(new Sum(100.0));
		Keeper keeper = new Keeper();
		keeper.addCash(note, 2);
		// Keeper total: 2 × 100 + 10 = 210.00, which is 21000 minor units.
		keeper.addCash(cf.getCoinUnitByNominal(new Sum(10.0)));
		Pack pack = new Pack();
		Payment payment = new Payment();
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("id1", new InputElement("id1", "Номер телефона", "9001234567"));
		payment.setData(data);
		pack.getPayments().add(payment);
		Session.getInstance().setPack(pack);
		Session.getInstance().setCurrentKeeper(keeper);

		restart();
		Session s = Session.getInstance();
		assertNotSame(before, s);
		assertEquals(21000L, s.getCurrentKeeper().getSum().getMinorSum());
		assertEquals("9001234567", ((InputElement) s.getPack().getPayments().get(0).getData().get("id1")).getValue());
		s.getCurrentKeeper().addCash(note);
		// The restored unit must match the factory's unit as a map key, so the count is 2 + 1 = 3.
		assertEquals("a restored note counts with a new one", Integer.valueOf(3), s.getCurrentKeeper().getCashUnits().get(note));
		// Takes the extra note out again, back to 21000.
		s.getCurrentKeeper().addCash(note, -1);

		// start of the kiosk: the money goes to a cancelled payment with the change on a pin code
		File dir = Files.createTempDirectory(TestHome.get().toPath(), "session").toFile();
		Queue queue = new Queue(new File(dir, "queue.obj").getPath(), null);
		PaymentHelper.sendFaultPayment(client(queue), true);
		// The money is now in the queue, so the next restart must find no keeper.
		Session.getInstance().setCurrentKeeper(null);
		Operation[] ops = queue.getOperations();
		assertEquals(1, ops.length);
		// 1 as stored for a change on a pin code, the whole 21000.
		assertEquals(1, ops[0].getPaybackType());
		assertEquals(21000L, ops[0].getPinCodeNominal().getMinorSum());
		assertEquals(21000L, ops[0].getKeeper().getSum().getMinorSum());
		assertEquals("9001234567", ops[0].getForm().get("id1"));

		// the next start finds no money left and knows the payment is queued
		restart();
		assertNull(Session.getInstance().getCurrentKeeper());
		assertTrue(Session.getInstance().isPaymentAddedToQueue());
		assertNotNull(Session.getInstance().getLastPayment());
	}

	@Test
	public void brokenSessionFileGivesAnEmptySession() throws Exception {
		file.getParentFile().mkdirs();
		// Bytes that are not a serialized session. The restart must still give an empty session.
		Files.write(file.toPath(), "not a session".getBytes());
		restart();
		Session s = Session.getInstance();
		assertNull(s.getCurrentKeeper());
		assertNotNull(s.getPack());
		assertTrue(s.getPack().getPayments().isEmpty());
	}

	private static ClientInterface client(Queue queue) throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("server", "localhost");
		params.put("http-port", "1");
		params.put("timeout", "1");
		ServerInterface server = ConnectorFactory.createConnector(ConnectorType.Http,
				new ConnectorConfiguration("main", ConnectorType.Http, params), null, null);
		return new ClientInterface(server, queue, false);
	}

	/** The program stops: the next getInstance reads the session file as at start */
	private static void restart() throws Exception {
		// With no instance, the next getInstance reads the session file as a fresh start does.
		setInstance(null);
	}

	private static void setInstance(Session s) throws Exception {
		// Reads the private static field "instance" by name, so renaming it breaks these tests.
		Field f = Session.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, s);
	}
}
