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

/**
 * A whole cash payment through the Swing kiosk, as a customer makes it: menu group, service 101,
 * account number, a note into the validator stand-in, pay; the receipt comes out of the printer
 * stand-in and the payment reaches the stand-in processing server. The kiosk runs in its own JVM
 * ({@link KioskDriver}) with a fresh copy of the sample home.
 */
public class KioskPaymentTest {

	/**
	 * A new instance per test method gives each test its own session.
	 */
	private final KioskSession session = new KioskSession();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-pay");
		session.startServer();
		session.startKiosk();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	@Test(timeout = 90000)
	public void cashPaymentIsPrintedAndReachesServer() throws Exception {
		// 40 s leaves time for the kiosk JVM to start.
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("texts", "Лицевой счёт", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Внесите деньги", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		File receipt = session.await(new File(home, "printed"), "", 10000);
		assertNotNull("a receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Лицевой счёт: 123-456-7890"));
		// 100.00 paid in is split as 99.00 credited plus 1.00 commission.
		assertTrue(text, text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+99\\.00.*Комиссия:\\s+1\\.00.*"));

		// the queue agent makes its first pass 15 s after the start
		File payments = session.await(new File(home, "server"), "payments.jsonl", 30000);
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(101, op.getJSONObject("service").getInt("id"));
		// The server gets the bare digits; the dashes are only the receipt's formatting.
		assertEquals("1234567890", op.getJSONObject("form").getString("id1"));
		JSONObject sum = op.getJSONObject("sumResult");
		// The server's sums are whole numbers here: 100 = 99 + 1.
		assertEquals(100, sum.getInt("cash"));
		assertEquals(99, sum.getInt("out"));
		assertEquals(1, sum.getInt("commission"));
	}
}
