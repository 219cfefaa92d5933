package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;

/**
 * How payments end through the Swing kiosk ({@link KioskDriver}, a kiosk JVM per test on a fresh copy of
 * the sample home): the cash module FPPaymentReg with its fiscal requests, the present of the sample promo,
 * the POS terminal's prompts and transaction date, the card transfer (118) after a wrong PIN and the card
 * that the bank keeps.
 */
public class KioskPaymentEndsTest {

	/**
	 * JUnit builds a new instance for each test method, so every test gets its own session, home
	 * copy and kiosk JVM.
	 */
	private final KioskSession session = new KioskSession();
	private File home;
	private HttpServer centre;

	@After
	public void tearDown() throws Exception {
		session.stopKiosk();
		if (centre != null) {
			centre.stop(0);
		}
		session.close();
	}

	/** A home copy with the processing server and the card centre stand-ins */
	private void prepare(String prefix) throws Exception {
		home = session.copyHome(prefix);
		session.startServer();
		// Port 0 lets the system pick a free port. The next line writes that real port into
		// conf.xml in place of 8091.
		centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
		KioskSession.replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
	}

	private void start() throws Exception {
		session.startKiosk();
		// 40 s leaves time for the kiosk JVM to start and reach the menu groups.
		session.until("texts", "[Услуги]", 40000);
	}

	/** Service 101 up to its cash screen */
	private void toCash() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("texts", "Лицевой счёт", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
	}

	private void waitGone(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// An empty expected text matches any screen, so every pass reads the current texts. On
		// timeout the loop just ends without failing, and the next step's wait fails instead.
		while (session.until("texts", "", 5000).contains(text) && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
	}

	/** Enters the PIN until the screen shows the text: the pinpad stand-in takes digits only while it asks */
	private void pin(String pin, String next) throws Exception {
		// The do-while always sends the PIN at least once. It resends every 2 s for up to 20 s,
		// and the final wait then fails if the text never came.
		long end = System.currentTimeMillis() + 20000;
		do {
			session.until("control pinpad pin " + pin, "ok", 5000);
			Thread.sleep(2000);
		} while (!session.until("texts", "", 5000).contains(next) && System.currentTimeMillis() < end);
		session.until("texts", next, 5000);
	}

	private int lines(String path) throws Exception {
		File f = new File(home, path);
		// A file that does not exist counts as 0 lines.
		return f.exists() ? FileUtils.readLines(f, StandardCharsets.UTF_8).size() : 0;
	}

	@Test(timeout = 120000)
	public void fpPaymentRegEndsWithOneReceiptAndOneRequestPair() throws Exception {
		prepare("kiosk-fp");
		// This appends to the shipped defaults. The leading newline keeps the key on its own line
		// when the file has no trailing newline.
		FileUtils.writeStringToFile(new File(home, "defaults.properties"), "\nModule.cashmodule.name=FPPaymentReg\n",
				StandardCharsets.UTF_8, true);
		// the agent code makes the module ask a second time
		FileUtils.writeStringToFile(new File(home, "server/requests/101-fiscal#get-transaction.json"),
				"{\"serverError\":0,\"serviceError\":0,\"data\":{\"elements\":["
						+ "{\"key\":\"unicAgentCode\",\"keyTitle\":\"Агент\",\"value\":\"A-1\",\"valueTitle\":\"A-1\",\"originalValue\":\"A-1\"},"
						+ "{\"key\":\"fp_transaction_id\",\"keyTitle\":\"Транзакция\",\"value\":\"T-1\",\"valueTitle\":\"T-1\"}]}}",
				StandardCharsets.UTF_8);
		start();
		toCash();
		session.until("texts", "Внесите деньги", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "принят", 15000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		String text = session.printed("Транзакция: T-1", 10000);
		assertTrue(text, text.matches("(?s).*Внесено:\\s+100\\.00.*"));
		// The pause gives a second receipt or a repeated request time to appear before the counts
		// below are taken.
		Thread.sleep(3000);
		assertEquals(1, new File(home, "printed").listFiles().length);
		// Two lines are the module's first request and the second one the agent code causes. A
		// third line would mean a request was repeated.
		assertEquals(2, lines("server/received/requestData.jsonl"));
	}

	@Test(timeout = 150000)
	public void presentOfTheSamplePromoIsGiven() throws Exception {
		prepare("kiosk-present");
		start();
		// the queue agent brings the promos of the references on its first pass, 15 s after the start
		long end = System.currentTimeMillis() + 60000;
		// The log line is polled for up to 60 s, well past the agent's first pass at 15 s. The
		// payment must not start before the promos are known.
		while (!session.read("log/terminal.log").contains("Получена информация по промо акциям")) {
			assertTrue("promos received", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
		toCash();
		session.until("texts", "Внесите деньги", 5000);
		// Two notes of 500 make 1000.00, which is above the 900.00 the promo needs.
		session.until("control validator note 500", "ok", 5000);
		session.until("control validator note 500", "ok", 5000);
		session.until("texts", ": 1000.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "принят", 15000);
		session.until("click Ок", "ok", 5000);
		// the sample promo gives a present of 50.00 for a payment of 900.00 and more to service 101
		File presents = session.await(home, "presents-out", 30000);
		assertNotNull("a present is given: " + session.logTail(), presents);
		assertEquals("1\n", FileUtils.readFileToString(presents, StandardCharsets.UTF_8));
	}

	@Test(timeout = 120000)
	public void posPaymentShowsRussianPromptsAndSendsTheDate() throws Exception {
		prepare("kiosk-pos");
		// Flags 5 instead of 1 let service 101 take cards, so the "Картой" choice appears.
		KioskSession.replace(new File(home, "references/menu.xml"), "paymentSchemaFlags=\"1\"", "paymentSchemaFlags=\"5\"");
		start();
		toCash();
		session.until("texts", "Выберите способ оплаты", 10000);
		session.until("click Картой", "ok", 5000);
		session.until("texts", "Введите сумму", 10000);
		session.until("type 100", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Вставьте или приложите карту к терминалу", 10000);
		session.until("control pos card 4276000000000017", "ok", 5000);
		session.until("texts", "Введите ПИН-код на терминале", 10000);
		session.until("control pos pin 1234", "ok", 5000);
		session.until("texts", "принят", 15000);
		session.until("click Ок", "ok", 5000);
		File payments = session.await(new File(home, "server"), "payments.jsonl", 40000);
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		String date = op.getJSONObject("cashlessData").getString("transactionDate");
		// The date has seconds precision and ends in Z or a two-digit hour offset such as +03. It
		// must start with today's local date.
		assertTrue(date, date.matches("\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(Z|[+-]\\d{2})")
				&& date.startsWith(new SimpleDateFormat("yyyy-MM-dd").format(new Date())));
	}

	@Test(timeout = 120000)
	public void posWithoutEventsShowsItsControlText() throws Exception {
		prepare("kiosk-pos-control");
		KioskSession.replace(new File(home, "references/menu.xml"), "paymentSchemaFlags=\"1\"", "paymentSchemaFlags=\"5\"");
		// With events off, the kiosk gets no per-step prompts from the terminal and shows only its
		// control text.
		KioskSession.replace(new File(home, "resources/dev/pos/config.properties"), "events=true", "events=false");
		start();
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("click Картой", "ok", 10000);
		session.until("type 100", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Следуйте указаниям на экране терминала", 10000);
		session.until("control pos card 4276000000000017", "ok", 5000);
		session.until("control pos pin 1234", "ok", 5000);
		session.until("texts", "принят", 15000);
	}

	@Test(timeout = 120000)
	public void cardTransferAfterWrongPinTransfers() throws Exception {
		prepare("kiosk-118");
		FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
		start();
		session.until("click Услуги", "ok", 5000);
		session.until("click Перевод с карты", "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card 4276000000000017", "ok", 5000);
		waitGone("Банковская карта", 10000);
		// The wrong PIN comes first; the correct one is entered after the error is dismissed.
		pin("9999", "Неверный ПИН");
		session.until("click Ок", "ok", 5000);
		waitGone("Неверный ПИН", 10000);
		pin("1234", "Введите сумму перевода");
		session.until("type 500", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Введите номер карты получателя", 10000);
		session.until("type 2200000000000012", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Заберите карту", 10000);
		session.until("control cardreader take", "ok", 5000);
		session.until("texts", "принят", 10000);
		// 500.00 with 1% commission off the sender's card, to the recipient's
		String cards = session.read("cardcentre/cards.properties");
		// The trailing semicolons make each match cover the whole value after the PIN.
		assertTrue(cards, cards.contains("4276000000000017=1234;1449495;") && cards.contains("2200000000000012=0000;750000;"));
	}

	@Test(timeout = 120000)
	public void lostCardIsKeptAndTheNextCustomerInsertsACard() throws Exception {
		prepare("kiosk-lost");
		FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
		start();
		session.until("click Услуги", "ok", 5000);
		session.until("click Баланс карты", "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card 5100000000000016", "ok", 5000);
		waitGone("Банковская карта", 10000);
		// On this card the pinpad answer is "Lost card". The kiosk keeps the card and returns to
		// the menu by itself within 30 s.
		pin("1111", "Lost card");
		session.until("texts", "[Услуги]", 30000);
		// the next customer is asked for a card, and the reader takes one
		session.until("click Услуги", "ok", 5000);
		session.until("click Баланс карты", "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card 4276000000000017", "ok", 5000);
		waitGone("Банковская карта", 10000);
		// The second customer's card works as usual, which shows the reader was freed after the
		// kept card.
		pin("1234", "На экране");
		session.until("click На экране", "ok", 10000);
		session.until("texts", "Всего: 20000.00", 10000);
	}
}
