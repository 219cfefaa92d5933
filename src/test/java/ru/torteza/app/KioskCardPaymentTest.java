package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;

/**
 * A whole bank-card payment through the Swing kiosk: service 101 (its home copy allows cash and card),
 * account number, "by card", the card into the reader stand-in, the PIN on the pinpad stand-in; the
 * card centre stand-in takes the sum off the card, the receipt comes out of the printer stand-in and
 * the payment reaches the stand-in processing server. The kiosk runs in its own JVM ({@link KioskDriver}).
 */
public class KioskCardPaymentTest {

	private final KioskSession session = new KioskSession();
	private File home;
	private HttpServer centre;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-card");
		session.startServer();
		// start(0) puts the centre on a free port. The kiosk's conf.xml is then pointed at that
		// port.
		centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
		KioskSession.replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
		// the sample menu has no card service: service 101 (the first) takes cash (1) and card (4)
		KioskSession.replace(new File(home, "references/menu.xml"), "paymentSchemaFlags=\"1\"", "paymentSchemaFlags=\"5\"");
		// a POS terminal (its config file) would take card payments before the card module
		FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
		// The kiosk starts only after all the home edits above, so it reads the edited files.
		session.startKiosk();
	}

	@After
	public void tearDown() throws Exception {
		session.stopKiosk();
		if (centre != null) {
			centre.stop(0);
		}
		session.close();
	}

	/** Waits until no text on the screen contains the given one. */
	private void gone(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (session.until("texts", "", 5000).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still on the screen: " + text + "\n" + session.logTail());
			}
			Thread.sleep(200);
		}
	}

	@Test(timeout = 120000)
	public void cardPaymentIsTakenPrintedAndReachesServer() throws Exception {
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("texts", "Лицевой счёт", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Выберите способ оплаты", 10000);
		session.until("click Картой", "ok", 5000);
		session.until("texts", "Введите сумму", 10000);
		session.until("type 100", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card 4276000000000017", "ok", 5000);
		// The PIN goes in only after the card screen has left, so the pinpad entry reaches the PIN
		// step.
		gone("Банковская карта", 10000);
		session.until("control pinpad pin 1234", "ok", 5000);
		session.until("texts", "Заберите карту", 10000);
		session.until("control cardreader take", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		// the centre took the sum with the commission (100.00 + 1.01) off the card
		File centreDir = new File(home, "cardcentre");
		// 1489899 is the card's balance in kopecks after the 10101 was taken off.
		assertTrue(FileUtils.readFileToString(new File(centreDir, "cards.properties"), StandardCharsets.UTF_8)
				.contains("4276000000000017=1234;1489899;"));
		String[] purchase = null;
		// The loop keeps the last purchase line of the journal.
		for (String line : FileUtils.readLines(new File(centreDir, "journal.txt"), StandardCharsets.UTF_8)) {
			if (line.contains("\tpurchase\t")) {
				purchase = line.split("\t");
			}
		}
		assertNotNull("the centre booked a purchase", purchase);
		// Field 5 holds the sum in kopecks: 10101 = 101.01, which is 100.00 plus 1.01 commission.
		// Field 7 holds the RRN.
		assertEquals("10101", purchase[5]);
		String rrn = purchase[7];

		// An empty name matches any file, so this takes the first receipt printed.
		File receipt = session.await(new File(home, "printed"), "", 10000);
		assertNotNull("a receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		// The card number is masked to its first six and last four digits.
		assertTrue(text, text.contains("Лицевой счёт: 123-456-7890") && text.contains("Номер карты: 427600******0017")
				&& text.contains("RRN: " + rrn));
		assertTrue(text, text.matches("(?s).*Внесено:\\s+101\\.01.*К зачислению:\\s+100\\.00.*Комиссия:\\s+1\\.01.*"));

		// the queue agent makes its first pass 15 s after the start
		File payments = session.await(new File(home, "server"), "payments.jsonl", 30000);
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(101, op.getJSONObject("service").getInt("id"));
		assertEquals("1234567890", op.getJSONObject("form").getString("id1"));
		assertEquals(rrn, op.getJSONObject("cashlessData").getString("retrRefNumber"));
		assertEquals("427600******0017", op.getJSONObject("cashlessData").getString("cardNumber"));
		JSONObject sum = op.getJSONObject("sumResult");
		// The whole 101.01 was paid by card, so cash is 0.
		assertEquals(0, sum.getInt("cash"));
		assertEquals(101.01, sum.getDouble("cashLess"), 0.001);
		assertEquals(100, sum.getInt("out"));
		assertEquals(1.01, sum.getDouble("commission"), 0.001);
	}
}
