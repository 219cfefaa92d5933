package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;

/**
 * The other paying services of the sample menu through the Swing kiosk ({@link KioskDriver}, one kiosk
 * JVM for the class, the processing server and card centre stand-ins): the fiscal mobile payment (103)
 * with its SMS number screen when the printer has no paper, the transfer from card to card (118), cash to
 * an account without a card (119), the dynamic form of the server (127) and the repeat of the last
 * payment (126).
 */
public class KioskOtherPaymentsTest {

	/**
	 * One kiosk for the whole class. Every test must end on the menu ("[Услуги]") for the next
	 * one, whatever the order.
	 */
	private static final KioskSession session = new KioskSession();
	private static File home;
	private static HttpServer centre;

	@BeforeClass
	public static void setUp() throws Exception {
		home = session.copyHome("kiosk-other");
		session.startServer();
		// Port 0 takes a free port. conf.xml gets that port before the kiosk starts and reads it.
		centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
		KioskSession.replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
		// forceDelete fails when the file is missing, so the sample home must contain it.
		FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
		// the fiscal service asks the server for its transaction before the payment
		answer("103-fiscal#get-transaction", new JSONObject().put("serverError", 0).put("serviceError", 0).put("data",
				new JSONObject("{\"elements\":[{\"key\":\"fp_transaction_id\",\"keyTitle\":\"Транзакция\",\"value\":\"T-1\",\"valueTitle\":\"T-1\"}]}")));
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The kiosk stops before the card centre it talks to.
		session.stopKiosk();
		// Null when setUp failed before the centre started.
		if (centre != null) {
			centre.stop(0);
		}
		session.close();
	}

	/** The answer of the server stand-in to a request (server/requests/&lt;name&gt;.json) */
	private static void answer(String name, JSONObject json) throws IOException {
		FileUtils.writeStringToFile(new File(home, "server/requests/" + name + ".json"), json.toString(), StandardCharsets.UTF_8);
	}

	/** The dynamic form answer of the server: a transport message in data.response */
	private static void dynamicAnswer(String message) throws IOException {
		// This always replaces the single answer file for service 127.
		answer("127", new JSONObject().put("error", 0).put("data", new JSONObject().put("response", message)));
	}

	/** The payment that the server stand-in got for the service, the n-th of them (from 1) */
	private static JSONObject payment(int service, int n) throws Exception {
		// the queue agent makes its first pass 15 s after the start
		long end = System.currentTimeMillis() + 40000;
		// Rereads the whole file every 500 ms until the n-th payment of the service shows up or 40
		// s pass.
		while (System.currentTimeMillis() < end) {
			File f = new File(home, "server/payments.jsonl");
			int found = 0;
			// A missing file counts as no payments yet.
			for (String line : f.exists() ? FileUtils.readLines(f, StandardCharsets.UTF_8) : Arrays.<String>asList()) {
				JSONObject op = new JSONObject(line);
				// found only counts payments of this service; n starts from 1.
				if (op.getJSONObject("service").getInt("id") == service && ++found == n) {
					return op;
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no payment " + n + " of " + service + " on the server\n" + session.logTail());
	}

	/** Opens services until the printer state is heard: a paper-requiring one is refused or opens */
	private static void printerHeard(boolean paperOut) throws Exception {
		// The deadline is checked only after a full round, so the last round can run past 15 s.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			session.until("click Услуги", "ok", 5000);
			session.until("click Перевод без карты", "ok", 5000);
			String screen = session.until("texts", "", 5000);
			// Waits up to 5 s for one of the two screens, the refusal or the account input.
			for (long wait = System.currentTimeMillis() + 5000; !screen.contains("невозможна")
					&& !screen.contains("Введите номер счёта") && System.currentTimeMillis() < wait;) {
				screen = session.until("texts", "", 5000);
			}
			boolean refused = screen.contains("Оплата услуги «Перевод без карты» невозможна");
			// A refusal is closed with Ок. An opened service is left and its cancel confirmed, so
			// the menu comes back either way.
			session.until(refused ? "click Ок" : "click Выход", "ok", 5000);
			if (!refused) {
				session.until("texts", "Операция отменена", 5000);
				session.until("click Ок", "ok", 5000);
			}
			session.until("texts", "[Услуги]", 5000);
			// Done once the kiosk's answer matches the wanted paper state; otherwise the round
			// repeats.
			if (refused == paperOut) {
				return;
			}
			assertTrue("printer state not heard\n" + session.logTail(), System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
	}

	@Test(timeout = 90000)
	public void fiscalMobileAsksSmsNumberWhenPaperIsOut() throws Exception {
		session.until("control printer paper out", "ok", 5000);
		printerHeard(true);
		session.until("click Услуги", "ok", 5000);
		session.until("click Мобильная связь (чек по смс)", "ok", 5000);
		session.until("type 9161234567", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		// a fiscal mobile service is not resolved by the number ranges: the kiosk asks
		session.until("texts", "Не удалось определить оператора", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "Внесено: 0.00", 10000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Закончилась бумага", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "чек придёт в SMS", 5000);
		session.until("type 9031112233", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		// Paper comes back, and the next test gets a printer the kiosk knows is ready.
		session.until("control printer ok", "ok", 5000);
		printerHeard(false);

		JSONObject op = payment(103, 1);
		JSONObject form = op.getJSONObject("form");
		assertEquals("9161234567", form.getString("id1"));
		assertEquals("9031112233", form.getString("smsphone"));
		assertEquals("T-1", form.getString("fp_transaction_id"));
		// printer error (1) and fiscal service (0x20)
		assertEquals(0x21, op.getInt("flags"));
		assertEquals(99, op.getJSONObject("sumResult").getInt("out"));
	}

	@Test(timeout = 60000)
	public void transferGoesFromCardToRecipientCard() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Перевод с карты", "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card 4276000000000017", "ok", 5000);
		// The PIN is only entered once the card screen is gone, or it could reach that screen.
		long end = System.currentTimeMillis() + 10000;
		while (session.until("texts", "", 5000).contains("Банковская карта") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		session.until("control pinpad pin 1234", "ok", 5000);
		session.until("texts", "Введите сумму перевода", 10000);
		session.until("type 500", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Введите номер карты получателя", 10000);
		session.until("type 2200000000000012", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Заберите карту", 10000);
		session.until("control cardreader take", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		// 500.00 with 1% commission off the sender's card, to the recipient's
		String cards = session.read("cardcentre/cards.properties");
		// Balances in kopecks. The sender goes 1500000 - 50505 = 1449495 (500.00 / 0.99 = 505.05).
		// The recipient goes 700000 + 50000 = 750000.
		assertTrue(cards, cards.contains("4276000000000017=1234;1449495;") && cards.contains("2200000000000012=0000;750000;"));
		assertTrue(session.read("cardcentre/journal.txt").matches("(?s).*\ttransfer\t4276000000000017\t50505\t2200000000000012\t.*"));
		String text = session.printed("Перевод с карты", 10000);
		assertTrue(text, text.contains("Номер карты: 427600******0017") && text.contains("Карта получателя: 220000******0012")
				&& text.matches("(?s).*Внесено:\\s+505\\.05.*К зачислению:\\s+500\\.00.*Комиссия:\\s+5\\.05.*"));
	}

	@Test(timeout = 60000)
	public void cashGoesToAccountWithoutCard() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Перевод без карты", "ok", 5000);
		session.until("texts", "Введите номер счёта или карты", 10000);
		session.until("type 4276000000000025", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Внесено: 0.00", 10000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		assertTrue(session.read("cardcentre/cards.properties").contains("4276000000000025=4321;34900;"));
		// 100.00 in, 1% commission: 9900 kopecks deposited, 25000 + 9900 = 34900.
		assertTrue(session.read("cardcentre/journal.txt").matches("(?s).*\tdeposit\t4276000000000025\t9900\t.*"));
		String text = session.printed("Перевод без карты", 10000);
		assertTrue(text, text.contains("Номер карты: 427600******0025") && text.contains("Счёт: 40817810000000000025")
				&& text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+99\\.00.*Комиссия:\\s+1\\.00.*"));
	}

	@Test(timeout = 90000)
	public void dynamicFormOfServerIsPaidAndRepeated() throws Exception {
		// no answer of the server: an error, back to the menu
		FileUtils.deleteQuietly(new File(home, "server/requests/127.json"));
		session.until("click Услуги", "ok", 5000);
		session.until("click Динамическая форма", "ok", 5000);
		session.until("texts", "Ошибка запроса данных", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		// The start answer must be in place before the service opens, because opening sends the
		// start request.
		dynamicAnswer("{\"type\":\"StartSessionResponse\",\"session\":7,\"screen\":{\"code\":\"s1\",\"title\":\"Оплата по договору\","
				+ "\"actions\":{\"next\":true,\"prev\":false,\"pay\":true},\"fields\":["
				+ "{\"type\":\"TEXT\",\"code\":\"contract\",\"title\":\"Номер договора\",\"value\":\"\",\"maxLength\":8,\"regex\":\"^\\\\d{8}$\"},"
				+ "{\"type\":\"NUMERIC\",\"code\":\"amount\",\"title\":\"Сумма, руб.\",\"min\":1,\"max\":15000,\"sumPurchase\":true}]}}");
		session.until("click Услуги", "ok", 5000);
		session.until("click Динамическая форма", "ok", 5000);
		session.until("texts", "Оплата по договору", 10000);
		session.until("field 1 12345678", "ok", 5000);
		session.until("field 2 250", "ok", 5000);
		// The finish answer is written before Далее, which sends the finish request.
		dynamicAnswer("{\"type\":\"FinishSessionResponse\",\"session\":7,\"fields\":["
				+ "{\"type\":\"SIMPLE\",\"code\":\"contract\",\"title\":\"Номер договора:\",\"value\":\"12345678\"},"
				+ "{\"type\":\"SIMPLE\",\"code\":\"fio\",\"title\":\"Абонент\",\"value\":\"Иванов И.И.\"}]}");
		session.until("click Далее", "ok", 5000);
		// 250 / 0.99 = 252.525, shown as 252.53; the commission of 2.53 is 1% of the sum paid.
		session.until("texts", "Сумма платежа: 250.00 | К оплате: 252.53", 10000);
		session.until("control validator note 500", "ok", 5000);
		session.until("texts", "Внесено: 500.00", 5000);
		session.until("click Далее", "ok", 5000);
		// 500.00 - 252.53 = 247.47.
		session.until("texts", "Сдача 247.47 руб. на карте возврата", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		// the server got the fields of the session end and the request of the form
		String requests = session.read("server/received/request.jsonl");
		// The fields travel as a JSON string inside the JSON request, hence the escaped quotes.
		assertTrue(requests, requests.contains("FinishSessionRequest") && requests.contains("\\\"value\\\":\\\"12345678\\\""));
		String text = session.printed("Абонент: Иванов И.И.", 10000);
		assertTrue(text, text.contains("Динамическая форма") && text.contains("Номер договора: 12345678")
				&& text.matches("(?s).*Внесено:\\s+500\\.00.*К зачислению:\\s+250\\.00.*Комиссия:\\s+2\\.53.*"));

		// the repeat takes the sum screen of the last payment at once, with its data
		session.until("click Услуги", "ok", 5000);
		session.until("click Повтор платежа", "ok", 5000);
		session.until("texts", "Сумма платежа: 250.00 | К оплате: 252.53", 10000);
		session.until("control validator note 500", "ok", 5000);
		session.until("texts", "Внесено: 500.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		// The repeat must carry the same form, sum and change as the first payment.
		for (int n = 1; n <= 2; n++) {
			JSONObject op = payment(127, n);
			assertEquals("12345678", op.getJSONObject("form").getString("contract"));
			assertEquals("Иванов И.И.", op.getJSONObject("form").getString("fio"));
			assertEquals(250, op.getJSONObject("sumResult").getInt("out"));
			assertEquals(247.47, op.getJSONObject("sumResult").getDouble("change"), 0.001);
		}
	}
}
