package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The staff-free utility services of the sample menu (group "Услуги") through the Swing kiosk, after a cash
 * payment made in the same run: 105 check copy, 106/107 payment status, 109 service search, 108 promoter
 * check. The kiosk runs in its own JVM ({@link KioskDriver}) with a fresh copy of the sample home; the
 * stand-in processing server answers from the payment it was sent.
 */
public class KioskUtilityTest {

	private final KioskSession session = new KioskSession();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-util");
		session.startServer();
		session.startKiosk();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	/** What the printer stand-in has printed, oldest first. */
	private List<String> printed() throws IOException {
		File[] files = new File(home, "printed").listFiles();
		// Sorting by file name is taken as print order, so index 0 is the payment receipt.
		Arrays.sort(files);
		List<String> texts = new ArrayList<String>();
		for (File f : files) {
			texts.add(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
		}
		return texts;
	}

	/** Every line of the receipt (check number, date, service, account, sums) is on the copy. */
	private static void assertCopy(String receipt, String copy) {
		// The receipt must be the payment's: account shown as 123-456-7890 and 99.00 credited of
		// the 100 paid.
		assertTrue(receipt, receipt.contains("Лицевой счёт: 123-456-7890") && receipt.contains("К зачислению: 99.00"));
		for (String line : receipt.split("\n")) {
			// Lines are trimmed, so only their text, not padding, must be on the copy.
			assertTrue(line + " is on the copy:\n" + copy, copy.contains(line.trim()));
		}
		// КОПИЯ marks only the copy, which tells it apart from the first print.
		assertTrue(copy, copy.contains("КОПИЯ") && !receipt.contains("КОПИЯ"));
	}

	private void open(String service, String screen) throws Exception {
		session.until("texts", "[Услуги]", 10000);
		session.until("click Услуги", "ok", 5000);
		session.until("click " + service, "ok", 5000);
		session.until("texts", screen, 5000);
	}

	@Test(timeout = 150000)
	public void utilityServicesAfterPayment() throws Exception {
		// a cash payment of 100 to account 1234567890 (check 1, operation 1), 99.00 credited
		session.until("texts", "[Услуги]", 40000);
		open("Коммунальные услуги", "Лицевой счёт");
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Внесите деньги", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		// await returns once payments.jsonl is non-empty; the later checks need the server to know
		// the payment.
		assertNotNull("the payment reaches the server: " + session.logTail(), session.await(new File(home, "server"), "payments.jsonl", 30000));
		// The payment receipt is the first print of this run.
		String receipt = printed().get(0);

		// The steps share one kiosk and build on each other: the print counts 2 and 3 need
		// checkCopy to run before advancedPayStatusPrintsCopy.
		checkCopy(receipt);
		payStatus();
		advancedPayStatusPrintsCopy(receipt);
		searchOpensService();
		promoter();
	}

	/** 105: a wrong PIN finds nothing and keeps the form; operation and PIN of the receipt print its copy. */
	private void checkCopy(String receipt) throws Exception {
		open("Копия чека", "Пин-код");
		session.until("field 1 1", "ok", 5000);
		// PIN 77 finds no check; afterwards only field 2 is retyped, as the operation field keeps
		// 1.
		session.until("field 2 77", "ok", 5000);
		session.until("click Напечатать", "ok", 5000);
		session.until("texts", "Чек не найден", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("field 2 1", "ok", 5000);
		session.until("click Напечатать", "ok", 5000);
		session.until("texts", "Копия чека напечатана", 10000);
		session.until("click Ок", "ok", 5000);
		List<String> printed = printed();
		assertEquals(2, printed.size());
		assertCopy(receipt, printed.get(1));
	}

	/** 106: a sum the server was not sent finds no payment and keeps the form; the paid one is reported done. */
	private void payStatus() throws Exception {
		open("Статус платежа", "Состояние платежа");
		// Today in dd.MM.yyyy, the day of the payment above.
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		session.until("field 1 1", "ok", 5000);
		session.until("field 2 " + today, "ok", 5000);
		session.until("field 3 1234567890", "ok", 5000);
		// 98 is not the credited sum, so nothing is found; 99 below matches the 99.00 credited.
		session.until("field 4 98", "ok", 5000);
		session.until("click Проверить", "ok", 5000);
		session.until("texts", "Платёж не найден", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("field 4 99", "ok", 5000);
		session.until("click Проверить", "ok", 5000);
		session.until("texts", "Платёж проведён. Служба поддержки: 8-800-000-00-00", 10000);
		session.until("click Ок", "ok", 5000);
	}

	/** 107: the payment found by check, date, account and sum names its service and offers its copy. */
	private void advancedPayStatusPrintsCopy(String receipt) throws Exception {
		open("Статус платежа (расширенный)", "Состояние платежа");
		session.until("field 1 1", "ok", 5000);
		session.until("field 2 0", "ok", 5000);
		session.until("field 3 1234567890", "ok", 5000);
		session.until("field 4 99.00", "ok", 5000);
		session.until("click Проверить", "ok", 5000);
		session.until("texts", "Платёж найден: Коммунальные услуги", 10000);
		session.until("click Ок", "ok", 5000);
		// A found payment prints its copy right after the found dialog, the third print of the
		// run.
		session.until("texts", "Копия чека напечатана", 10000);
		session.until("click Ок", "ok", 5000);
		List<String> printed = printed();
		assertEquals(3, printed.size());
		assertCopy(receipt, printed.get(2));
	}

	/** 109: typing finds the services whose names hold the text; choosing one opens its input. */
	private void searchOpensService() throws Exception {
		open("Поиск услуги", "Название услуги");
		session.until("type Моб", "ok", 5000);
		// Result buttons are in square brackets; "Моб" must list the mobile service but not the
		// utilities one.
		String found = session.until("texts", "[Мобильная связь (чек по смс)]", 5000);
		assertTrue(found, !found.contains("[Коммунальные услуги]"));
		session.until("click Мобильная связь", "ok", 5000);
		session.until("texts", "Номер телефона", 5000);
		session.until("click Выход", "ok", 5000);
	}

	/** 108: a wrong password is refused and keeps the form; the promoter of the server users is checked in. */
	private void promoter() throws Exception {
		open("Промо-акция", "Вход промоутера");
		session.until("field 1 promoter", "ok", 5000);
		session.until("field 2 wrong", "ok", 5000);
		session.until("click Войти", "ok", 5000);
		session.until("texts", "Неверный логин или пароль промоутера", 10000);
		session.until("click Ок", "ok", 5000);
		// Only the password is retyped; the login field keeps "promoter" after the refusal.
		session.until("field 2 secret", "ok", 5000);
		session.until("click Войти", "ok", 5000);
		session.until("texts", "Промоутер отмечен", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
	}
}
