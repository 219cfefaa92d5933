package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * More services of the sample menu through the Swing kiosk ({@link KioskDriver} in its own JVM, fresh
 * copy of the sample home, the stand-in processing server on a free port): the advanced scenario of
 * service 104 with its request to the server, coins loaded into the hopper (service 111) and paid out
 * as change, the keeper's login and templates (service 120), and the X and Z reports of a fiscal
 * register in the service menu.
 */
public class KioskMoreServicesTest {

	/**
	 * JUnit makes a new instance for each test, so every test gets its own session, home copy and
	 * server.
	 */
	private final KioskSession session = new KioskSession(6000);
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-more");
		session.startServer();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	/**
	 * Replaces every occurrence. The assertion makes a changed sample fail here instead of leaving
	 * the file as it was and the test checking the wrong setup.
	 */
	private void replace(String file, String from, String to) throws IOException {
		File f = new File(home, file);
		String text = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
		assertTrue(file + " holds " + from, text.contains(from));
		FileUtils.writeStringToFile(f, text.replace(from, to), StandardCharsets.UTF_8);
	}

	private void startKiosk() throws Exception {
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
	}

	@Test(timeout = 90000)
	public void advancedScenarioAsksServerThenTakesCash() throws Exception {
		// without the sample's answer of the server first
		FileUtils.deleteQuietly(new File(home, "server/requests/104-check.json"));
		startKiosk();
		session.until("click Интернет", "ok", 5000);
		session.until("texts", "Номер договора", 5000);
		session.until("type 12345678", "ok", 5000);
		// the server cannot answer yet: the scenario's error screen, back to the input
		session.until("click Проверить", "ok", 5000);
		session.until("texts", "Договор не найден", 10000);
		session.until("click Назад", "ok", 5000);
		FileUtils.writeStringToFile(new File(home, "server/requests/104-check.json"),
				"{\"serverError\":0,\"serviceError\":0,\"data\":{\"elements\":[{\"key\":\"fio\",\"keyTitle\":\"Абонент\",\"value\":\"Иванов И.И.\",\"valueTitle\":\"Иванов И.И.\"}]}}",
				StandardCharsets.UTF_8);
		session.until("texts", "Номер договора", 5000);
		session.until("click Проверить", "ok", 5000);
		session.until("texts", "Иванов И.И.", 10000);
		session.until("click Печать справки", "ok", 5000);
		// The search is by the text the printed file contains.
		File info = session.awaitText(new File(home, "printed"), "", 10000, "СПРАВКА ПО ДОГОВОРУ");
		assertNotNull("the contract information is printed: " + session.logTail(), info);
		String text = FileUtils.readFileToString(info, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Номер договора: 12345678\nАбонент: Иванов И.И.\n"));
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "Внесите деньги", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		File receipt = session.awaitText(new File(home, "printed"), "", 10000, "КВИТАНЦИЯ");
		assertNotNull("a receipt is printed", receipt);
		text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		// The receipt must hold the service name, the two checked fields and the sum on
		// consecutive lines in this order.
		assertTrue(text, text.matches("(?s).*Интернет\nНомер договора: 12345678\nАбонент: Иванов И.И.\nВнесено:\\s+100\\.00.*"));
		// Waits for a file that mentions 104, since the queue may deliver later than the receipt
		// is printed.
		File payments = session.awaitText(new File(home, "server"), "payments.jsonl", 30000, "104");
		assertNotNull("the payment reaches the server: " + session.logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(104, op.getJSONObject("service").getInt("id"));
		assertEquals("12345678", op.getJSONObject("form").getString("id1"));
		assertEquals("Иванов И.И.", op.getJSONObject("form").getString("fio"));
		// The whole 100.00 note is booked as cash.
		assertEquals(100, op.getJSONObject("sumResult").getInt("cash"));
	}

	@Test(timeout = 90000)
	public void coinsLoadedIntoHopperGoOutAsChange() throws Exception {
		// service 101 takes at most 49.50 and gives its change in cash (change type 4)
		String item = "code=\"101\" providerType=\"UniversalProvider\" processingType=\"Offline\" verifyType=\"None\" minComm=\"0.0\" minSum=\"1.0\""
				+ " maxSum=\"15000.0\" maxInputSum=\"15000.0\" currencyCode=\"RUB\" paperRequire=\"1\" printCheckDialog=\"false\" changeType=\"1\"";
		// Only this item changes, so other services keep their limits and change types.
		replace("references/menu.xml", item, item.replace("maxSum=\"15000.0\"", "maxSum=\"49.5\"").replace("changeType=\"1\"", "changeType=\"4\""));
		startKiosk();
		session.until("click Хоппер монет", "ok", 5000);
		session.until("texts", "Загрузка монет в хоппер", 5000);
		session.until("field 3 20", "ok", 5000);
		session.until("click Загрузить", "ok", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		// 100.00 in, 49.50 + 0.50 commission paid: 50.00 of change in 5-rouble coins loaded above
		File out = session.awaitText(home, "hopper-out", 10000, "5.00");
		assertNotNull("coins are paid out: " + session.logTail(), out);
		// 50.00 / 5.00 = 10 coins, one "top 5.00" line each.
		assertEquals(Collections.nCopies(10, "top 5.00"), FileUtils.readLines(out, StandardCharsets.UTF_8));
		String receipt = FileUtils.readFileToString(session.awaitText(new File(home, "printed"), "", 10000, "КВИТАНЦИЯ"), StandardCharsets.UTF_8);
		// 49.50 credited plus 0.50 commission: the 100.00 inserted is capped by maxSum.
		assertTrue(receipt, receipt.matches("(?s).*Внесено:\\s+100\\.00\nК зачислению: 49\\.50\nКомиссия:\\s+0\\.50\n.*"));
	}

	@Test(timeout = 90000)
	public void keeperLogsInAndShowsTemplates() throws Exception {
		File answer = new File(home, "server/requests/120-login.json");
		// serviceError 1 is the refused login.
		FileUtils.writeStringToFile(answer, "{\"serverError\":0,\"serviceError\":1,\"data\":null}", StandardCharsets.UTF_8);
		startKiosk();
		session.until("click Кошелёк", "ok", 5000);
		session.until("texts", "Использовать сохранённый шаблон?", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "Логин", 5000);
		session.until("type user", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("type secret", "ok", 5000);
		// the keeper refuses the login: the kiosk says so, Cancel keeps the password screen
		session.until("click Войти", "ok", 5000);
		session.until("texts", "Неверный логин или пароль", 10000);
		session.until("click Отмена", "ok", 5000);
		// The answer changes while the password screen is up. The next press of Войти gets
		// templates.
		FileUtils.writeStringToFile(answer, "{\"serverError\":0,\"serviceError\":0,\"data\":{\"elements\":[],\"nestedData\":{\"id\":\"templates\",\"data\":["
				+ "{\"elements\":[{\"key\":\"template-id\",\"value\":\"7\"},{\"key\":\"id1\",\"value\":\"1234567890\"}]}]}}}",
				StandardCharsets.UTF_8);
		session.until("texts", "[Забыли пароль?]", 5000);
		session.until("click Войти", "ok", 5000);
		session.until("texts", "Мои шаблоны", 10000);
		// The second line of requestData.jsonl is the retried login; the first is the refused one.
		JSONObject request = new JSONObject(FileUtils.readLines(new File(home, "server/received/requestData.jsonl"),
				StandardCharsets.UTF_8).get(1)).getJSONArray("args").getJSONObject(0);
		assertEquals(120, request.getInt("idService"));
		assertEquals("login", request.getString("function"));
		assertEquals("user", request.getJSONObject("paramsIe").getJSONObject("keeper.login").getString("value"));
		assertEquals("secret", request.getJSONObject("paramsIe").getJSONObject("keeper.password").getString("value"));
		// a template without a service of its own leads back to the menu
		session.until("click 1234567890", "ok", 5000);
		session.until("texts", "[Кошелёк]", 10000);
	}

	@Test(timeout = 90000)
	public void fiscalRegisterPrintsXReportAndClosesShift() throws Exception {
		// The match includes the newline and the tab, so the sample's layout of configuration.xml
		// must stay as it is.
		replace("configuration.xml", "<print-system type=\"PosPrinter\">\n\t\t<pos-printer driver=\"PosPrinterStub\"",
				"<print-system type=\"FiscalPrinter\">\n\t\t<fiscal-printer driver=\"FiscalPrinterStub\"");
		startKiosk();
		// a sale through the register
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("click Ок", "ok", 10000);
		session.until("texts", "[Услуги]", 10000);

		session.until("click Услуги", "ok", 5000);
		session.until("click Сервисное меню", "ok", 5000);
		session.until("field 1 admin1", "ok", 5000);
		session.until("field 2 admin1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("tab ККМ", "ok", 5000);
		session.until("click X-отчёт", "ok", 5000);
		session.until("texts", "X-отчет напечатан", 5000);
		session.until("click Ок", "ok", 5000);
		File x = session.awaitText(new File(home, "printed"), "x-report", 10000, "X-ОТЧЕТ");
		assertNotNull("the X report is printed: " + session.logTail(), x);
		String text = FileUtils.readFileToString(x, StandardCharsets.UTF_8);
		// The single sale of the test: shift 1, one check, 100.00 of sales.
		assertTrue(text, text.matches("(?s)X-ОТЧЕТ\nСМЕНА\\s+1\nЧЕКОВ\\s+1\nПРОДАЖИ\\s+100\\.00\n.*"));

		session.until("click Z-отчёт (закрытие смены)", "ok", 5000);
		session.until("texts", "Смена закрыта, Z-отчет 1", 5000);
		session.until("click Ок", "ok", 5000);
		assertNotNull("the Z report is printed", session.awaitText(new File(home, "printed"), "z-report", 10000, "Z-ОТЧЕТ 1"));
		// the next shift starts empty
		FileUtils.deleteQuietly(x);
		session.until("click X-отчёт", "ok", 5000);
		text = FileUtils.readFileToString(session.awaitText(new File(home, "printed"), "x-report", 10000, "X-ОТЧЕТ"), StandardCharsets.UTF_8);
		// After the Z report the shift number goes up and the counts start from zero.
		assertTrue(text, text.matches("(?s)X-ОТЧЕТ\nСМЕНА\\s+2\nЧЕКОВ\\s+0\nПРОДАЖИ\\s+0\\.00\n.*"));
	}
}
