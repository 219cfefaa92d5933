package ru.torteza.ecard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.TestHome;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.ecard.model.AmountParameter;
import ru.torteza.ecard.model.Detail;
import ru.torteza.ecard.stub.ECardCentreStub;
import ru.torteza.stub.DeviceControl;

/**
 * Top-up of transport cards through the transport module as the kiosk holds it (Tmm), the
 * contactless reader stand-in driven through DeviceControl and the e-card centre stand-in on a free
 * local port; the test answers the module's events as ECardsInputModule and ECardsProcessingModule do.
 */
public class TransportModuleTest {

	private static File centreDir;
	private static File mppk;
	private static HttpServer server;

	@BeforeClass
	public static void start() throws Exception {
		File root = new File(TestHome.get(), "transport-module-test");
		// The tree is cleared first so the upload directory holds only this run's records and the
		// single-record count below is exact.
		FileUtils.deleteQuietly(root);
		centreDir = new File(root, "centre");
		FileUtils.copyFileToDirectory(TestHome.file("ecardcentre/cards.properties"), centreDir);
		// Port 0 lets the system pick a free port; the URL below reads the port actually bound
		// from the server address.
		server = new ECardCentreStub(centreDir).start(0);
		mppk = new File(root, "mppk");
		mppk.mkdirs();
		String props = "centre.url=http://localhost:" + server.getAddress().getPort() + "/ecard\n"
				+ "terminal=10000001\ntimeout=5\ncard.timeout=2\n";
		Files.write(new File(mppk, "mppk.properties").toPath(), props.getBytes(StandardCharsets.UTF_8));
		// what TerminalApplication does with the MPPK path of the configuration
		Tmm.setInstance(new TransportModule(mppk.getAbsolutePath(), Logger.getLogger("tmm")));
	}

	@AfterClass
	public static void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void cardIsToppedUpThroughTheCentre() throws Exception {
		Listener l = new Listener();
		Tmm.getInstance().start(l);
		l.await(1);
		DeviceControl.execute("ecard present 0123456789");
		Ev shown = l.await(2);
		assertEquals("150.00", amount(shown.detail, "Balance"));
		assertEquals("3000", amount(shown.detail, "MaxAmount"));
		shown.al.onAction("Enter");
		Ev amount = l.await(3);
		// the cash is taken: the processing module pays the sum out in kopecks
		amount.al.onPayment(10000);
		l.await(5);
		// The result comes through onResult on its own queue, so it is polled apart from the
		// events.
		Detail done = l.result.poll(5, TimeUnit.SECONDS);
		assertNotNull("no result, errors: " + l.errors, done);
		assertEquals("250.00", amount(done, "Balance"));
		assertEquals(25000, balance("0123456789"));

		// A payment record is named with a _<card>.enc ending, so only this card's records are
		// counted.
		File[] records = new File(mppk, "PathToUploadData").listFiles((d, n) -> n.endsWith("_0123456789.enc"));
		assertEquals(1, records.length);
		String record = new String(Files.readAllBytes(records[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(record, record.contains("amount=10000\n") && record.contains("balance=25000\n"));
		DeviceControl.execute("ecard remove");
	}

	@Test
	public void wrongSumsCardsAndSwappedCardsAreRefused() throws Exception {
		// an unknown card
		DeviceControl.execute("ecard present 5555555555");
		// The card is already on the reader when the module starts, so the refusal arrives as an
		// error without any event to answer.
		Listener l = new Listener();
		Tmm.getInstance().start(l);
		assertEquals("14", l.error());

		// more than the card takes
		DeviceControl.execute("ecard present 9876543210");
		l = new Listener();
		Tmm.getInstance().start(l);
		l.await(2).al.onAction("Enter");
		// The payment is refused and the centre balance of the card stays 0.
		l.await(3).al.onPayment(60000);
		assertEquals("13", l.error());
		assertEquals(0, balance("9876543210"));

		// another card is laid on the reader to write the payment: nothing is written
		l = new Listener();
		Tmm.getInstance().start(l);
		l.await(2).al.onAction("Enter");
		AnswerListener al = l.await(3).al;
		DeviceControl.execute("ecard present 0123456789");
		al.onPayment(20000);
		l.await(5);
		assertEquals("1", l.error());
		assertEquals(0, balance("9876543210"));
		DeviceControl.execute("ecard remove");
	}

	private static String amount(Detail d, String type) {
		for (AmountParameter p : d.getDisplay().getAmountParameter()) {
			if (type.equals(p.getType())) {
				return p.getValue();
			}
		}
		return null;
	}

	private static long balance(String card) throws Exception {
		for (String l : Files.readAllLines(new File(centreDir, "cards.properties").toPath(), StandardCharsets.UTF_8)) {
			if (l.startsWith(card + "=")) {
				// The balance is the fourth ';'-separated field after "<card>=" and is kept in
				// kopecks.
				return Long.parseLong(l.substring(card.length() + 1).split(";")[3]);
			}
		}
		throw new AssertionError("no card " + card);
	}

	private static class Ev {
		final int event;
		final Detail detail;
		final AnswerListener al;

		Ev(int event, Detail detail, AnswerListener al) {
			this.event = event;
			this.detail = detail;
			this.al = al;
		}
	}

	private static class Listener implements TPOListener {
		final BlockingQueue<Ev> events = new LinkedBlockingQueue<Ev>();
		final BlockingQueue<String> errors = new LinkedBlockingQueue<String>();
		final BlockingQueue<Detail> result = new LinkedBlockingQueue<Detail>();

		@Override
		public void onEvent(int event, Detail detail, AnswerListener answerListener) {
			events.add(new Ev(event, detail, answerListener));
		}

		@Override
		public void onError(long code, String message) {
			// Only the code is kept, as a string, so the checks compare it with "14", "13" and
			// "1".
			errors.add(Long.toString(code));
		}

		@Override
		public void onResult(Detail detail) {
			result.add(detail);
		}

		Ev await(int event) throws InterruptedException {
			long end = System.currentTimeMillis() + 5000;
			while (true) {
				// All skipped events share one 5 s deadline; Math.max(1, ...) keeps the poll
				// timeout positive once the deadline has passed.
				Ev e = events.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
				if (e == null) {
					fail("no event " + event + ", errors: " + errors);
				}
				if (e.event == event) {
					return e;
				}
			}
		}

		String error() throws InterruptedException {
			String e = errors.poll(5, TimeUnit.SECONDS);
			assertNotNull("no error", e);
			return e;
		}
	}
}
