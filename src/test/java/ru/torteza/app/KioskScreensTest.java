package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;

/**
 * The input screens (ru.torteza.gui2.screen.CommonScreen) as customers meet them in the Swing kiosk:
 * the on-screen keys, the form's error text, the commission popup and a clean form for the next
 * customer (101), a coin count that is not a number (111), an empty sum on the POS sum screen, the
 * SMS receipt checkbox (103) and the prompt of the card module's PIN screen.
 */
public class KioskScreensTest {

	private final KioskSession session = new KioskSession();
	private File home;
	private HttpServer centre;

	/** A fresh home copy with the stand-in server; card=true lets 101 take cards (POS terminal or card module) */
	private void start(boolean card, boolean pos) throws Exception {
		// Each test gets a fresh home copy.
		home = session.copyHome("kiosk-screens");
		session.startServer();
		if (card) {
			// Flags 5 instead of 1 let 101 offer card payment.
			KioskSession.replace(new File(home, "references/menu.xml"), "paymentSchemaFlags=\"1\"", "paymentSchemaFlags=\"5\"");
		}
		if (card && !pos) {
			centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
			KioskSession.replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
			FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
		}
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
		// Every test begins on the groups of services.
		session.until("click Услуги", "ok", 5000);
	}

	@After
	public void tearDown() throws Exception {
		session.stopKiosk();
		if (centre != null) {
			centre.stop(0);
		}
		session.close();
	}

	/** Presses the on-screen keys of the digits. */
	private void keys(String digits) throws Exception {
		for (char ch : digits.toCharArray()) {
			session.until("click " + ch, "ok", 5000);
		}
	}

	@Test(timeout = 120000)
	public void accountOnScreenKeysErrorTextCommissionAndCleanNextCustomer() throws Exception {
		start(false, false);
		session.until("click Коммунальные услуги", "ok", 5000);
		// Five digits fail the 10-digit rule. The error text is shown, and the field keeps what
		// was typed.
		keys("55566");
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Лицевой счёт | 55566 | Номер указан в квитанции | Номер состоит из 10 цифр", 5000);
		// These five digits are added to the first five, giving 5556667778. The receipt prints it
		// as 555-666-7778.
		keys("67778");
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Внесите деньги", 10000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("press Комиссия", "ok", 5000);
		String popup = session.until("texts", "Комиссия: 1% | К зачислению: 99.00 | Сумма комиссии: 1.00", 5000);
		// The popup must show formatted values, not the records' toString output.
		assertFalse(popup, popup.contains("SumResult[") || popup.contains("Commission["));
		session.until("click Ок", "ok", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		assertTrue(session.printed("Лицевой счёт: 555-666-7778", 10000).contains("К зачислению:"));

		// the next customer
		session.until("click Услуги", "ok", 10000);
		session.until("click Коммунальные услуги", "ok", 5000);
		String screen = session.until("texts", "Лицевой счёт", 5000);
		// The next customer's form must not keep the previous account number.
		assertFalse(screen, screen.contains("5556667778"));
	}

	@Test(timeout = 90000)
	public void hopperCountThatIsNoNumberStopsTheLoad() throws Exception {
		start(false, false);
		session.until("click Хоппер монет", "ok", 5000);
		// A count that is not a number must stop the load with a message. It must not end in a
		// ClassCastException.
		session.until("field 1 abc", "ok", 5000);
		session.until("field 2 5", "ok", 5000);
		session.until("click Загрузить", "ok", 5000);
		session.until("texts", "Проверьте введенное значение", 5000);
		session.until("field 1 0", "ok", 5000);
		session.until("click Загрузить", "ok", 5000);
		session.until("texts", "Хоппер загружен", 10000);
		String log = session.read("log/terminal.log");
		// After a valid value in field 1, the 5 from field 2 is loaded.
		assertTrue(log, log.contains("hopper: loaded 5 x Coin 2.00"));
		assertFalse(log, log.contains("ClassCastException"));
	}

	@Test(timeout = 90000)
	public void posSumScreenStaysUsableAfterAnEmptySum() throws Exception {
		start(true, true);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("click Картой", "ok", 10000);
		session.until("texts", "Введите сумму", 10000);
		session.until("click Далее", "ok", 5000);
		// the empty sum stops at the screen, which shows the field's help again; Next works again
		String stopped = session.until("texts", "Введите сумму", 5000);
		// Splitting counts occurrences: "a X b X c" splits into 3 parts, which means 2 occurrences
		// of X.
		assertEquals(stopped, 2, stopped.split("Сумма от 1 до 15").length - 1);
		keys("100");
		session.until("click Далее", "ok", 5000);
		long end = System.currentTimeMillis() + 10000;
		// Polls for up to 10 s; the assertion after it shows the log tail if the event never came.
		while (!session.read("log/terminal.log").contains("Event: WAIT_CARD") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(session.logTail(), session.read("log/terminal.log").contains("Event: WAIT_CARD"));
	}

	@Test(timeout = 120000)
	public void smsReceiptCheckboxOffersSmsAndTheServerGetsTheNumber() throws Exception {
		start(false, false);
		// the fiscal service asks the server for its transaction before the payment
		FileUtils.writeStringToFile(new File(home, "server/requests/103-fiscal#get-transaction.json"),
				"{\"serverError\":0,\"serviceError\":0,\"data\":{\"elements\":[{\"key\":\"fp_transaction_id\",\"keyTitle\":\"Транзакция\",\"value\":\"T-1\",\"valueTitle\":\"T-1\"}]}}",
				StandardCharsets.UTF_8);
		session.until("click Мобильная связь (чек по смс)", "ok", 5000);
		session.until("type 9031234567", "ok", 5000);
		session.until("click Чек по SMS или на e-mail", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Не удалось определить оператора", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "Как получить чек? | [SMS] | [E-mail]", 5000);
		session.until("click SMS", "ok", 5000);
		session.until("texts", "Номер телефона для чека в SMS", 5000);
		session.until("field 1 9161112233", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Внесено: 0.00", 10000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);

		// the queue agent makes its first pass 15 s after the start
		File payments = session.awaitText(new File(home, "server"), "payments.jsonl", 40000, "9161112233");
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(103, op.getJSONObject("service").getInt("id"));
		// id2 holds the receipt number, and id1 the paid phone number.
		assertEquals("9161112233", op.getJSONObject("form").getString("id2"));
	}

	@Test(timeout = 90000)
	public void cardPinScreenShowsItsPrompt() throws Exception {
		start(true, false);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("click Картой", "ok", 10000);
		session.until("texts", "Введите сумму", 10000);
		session.until("type 100", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Вставьте карту в картридер", 10000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Банковская карта", 10000);
		session.until("control cardreader card 4276000000000017", "ok", 5000);
		// The card module's prompt names the PIN keypad, while the POS terminal's prompt names the
		// terminal.
		session.until("texts", "Введите ПИН-код на ПИН-клавиатуре", 10000);
	}
}
