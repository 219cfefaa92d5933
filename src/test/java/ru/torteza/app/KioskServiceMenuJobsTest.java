package ru.torteza.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Jobs of the staff's service menu of the Swing kiosk (log-in admin1/admin1 of service 112): loading
 * the coin hopper, collecting the note dispenser, the fiscal memory report of a period, the modem and
 * validator log tabs, and the fiscal server check of a fiscal register.
 */
public class KioskServiceMenuJobsTest {

	/**
	 * Failure messages carry the last 6000 characters of the log, twice the 3000 of the
	 * no-argument constructor.
	 */
	private final KioskSession session = new KioskSession(6000);
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-jobs");
		session.startServer();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	/** The sample printer becomes the stand-in fiscal register. */
	private void fiscalRegister() throws Exception {
		// Called before startKiosk in every test that uses it; replace fails the test if the POS
		// printer block is not in the file.
		KioskSession.replace(new File(home, "configuration.xml"),
				"<print-system type=\"PosPrinter\">\n\t\t<pos-printer driver=\"PosPrinterStub\"",
				"<print-system type=\"FiscalPrinter\">\n\t\t<fiscal-printer driver=\"FiscalPrinterStub\"");
	}

	private void logIn() throws Exception {
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Сервисное меню", "ok", 5000);
		session.until("field 1 admin1", "ok", 5000);
		session.until("field 2 admin1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("tab Главная", "ok", 5000);
	}

	@Test(timeout = 90000)
	public void hopperIsLoadedFromServiceMenu() throws Exception {
		session.startKiosk();
		logIn();
		session.until("click Загрузка хоппера", "ok", 5000);
		session.until("texts", "Загрузка монет в хоппер", 10000);
		session.until("field 3 20", "ok", 5000);
		session.until("click Загрузить", "ok", 5000);
		session.until("texts", "Хоппер загружен", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		// The load must reach collections.jsonl as a CoinAcceptor collection by admin1 with
		// nominal 5, within 30 s.
		assertNotNull("the loaded coins reach the server: " + session.logTail(), session.awaitText(new File(home, "server"),
				"collections.jsonl", 30000, "\"deviceClass\":\"CoinAcceptor\"", "{\"nominal\":5,", "\"login\":\"admin1\""));
	}

	/** Notes in three cassettes are collected: the server hears of each cassette emptied, then refilled. */
	@Test(timeout = 90000)
	public void dispenserIsCollected() throws Exception {
		// Edited in the home copy before the kiosk starts, lowering queueScanTimeout from 10 to 2.
		KioskSession.replace(new File(home, "references/point-options.xml"), "queueScanTimeout=\"10\"", "queueScanTimeout=\"2\"");
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
		// Cassettes 0, 1 and 2 get 50, 200 and 2000 notes; the amounts 7, 5 and 3 open each
		// expected string below.
		session.until("control cdm fill 0 50 7", "ok", 5000);
		session.until("control cdm fill 1 200 5", "ok", 5000);
		session.until("control cdm fill 2 2000 3", "ok", 5000);
		logIn();
		session.until("click Инкассация диспенсера", "ok", 5000);
		// The receipt is found by 2000, the nominal of cassette 2, and must also list the other
		// two nominals.
		String receipt = session.printed("2000", 10000);
		assertTrue(receipt, receipt.contains("50") && receipt.contains("200"));
		// per cassette: the amount after the fill, after the collection and after the refill
		String[] expected = { "7 0 100 ", "5 0 100 ", "3 0 100 " };
		String[] seen = boxAmounts();
		// Polls every 500 ms for up to 30 s, ending early once all three cassettes match; the last
		// reading goes into the failure message.
		for (long end = System.currentTimeMillis() + 30000; !collected(expected, seen) && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			seen = boxAmounts();
		}
		assertTrue(Arrays.toString(seen), collected(expected, seen));
		String log = session.read("log/terminal.log");
		assertTrue(log, !log.contains("Error on dispenser collection") && log.contains("Инкассация кассеты: Collection[box 3"));
	}

	/** Whether each cassette's amounts end with the expected ones (the sample's own amounts may be sent before the fill) */
	private static boolean collected(String[] expected, String[] seen) {
		for (int i = 0; i < expected.length; i++) {
			// The leading space makes the match whole-number: "17 0 100 " ends with "7 0 100 ",
			// but " 17 0 100 " does not end with " 7 0 100 ".
			if (!(" " + seen[i]).endsWith(" " + expected[i])) {
				return false;
			}
		}
		return true;
	}

	/** The amounts of cassettes 0-2 that the server was sent, in order, per cassette */
	private String[] boxAmounts() throws Exception {
		// One string per cassette, each amount followed by a space, e.g. "7 0 100 " after three
		// sends for cassette 0.
		String[] seen = { "", "", "" };
		File f = new File(home, "server/received/sendBoxAmounts.jsonl");
		// A missing file counts as no sends yet, so the poll keeps waiting instead of failing.
		for (String line : f.exists() ? FileUtils.readLines(f, StandardCharsets.UTF_8) : Collections.<String>emptyList()) {
			JSONArray amounts = new JSONObject(line).getJSONArray("args").getJSONArray(0);
			for (int i = 0; i < amounts.length(); i++) {
				int box = amounts.getJSONObject(i).getInt("boxNumber");
				// Cassettes numbered 3 and up are left out of the comparison.
				if (box < 3) {
					seen[box] += amounts.getJSONObject(i).getInt("amount") + " ";
				}
			}
		}
		return seen;
	}

	@Test(timeout = 120000)
	public void periodReportOfTodayCountsTodaysZReports() throws Exception {
		fiscalRegister();
		session.startKiosk();
		logIn();
		session.until("tab ККМ", "ok", 5000);
		// Two Z reports in a row; each dialog must carry its running number, 1 then 2, which the
		// period report must count.
		for (int z = 1; z <= 2; z++) {
			session.until("click Z-отчёт (закрытие смены)", "ok", 5000);
			session.until("texts", "Смена закрыта, Z-отчет " + z, 10000);
			session.until("click Ок", "ok", 5000);
		}
		// the default period: today to today
		session.until("click Отчёт за период", "ok", 5000);
		session.until("texts", "Пароль", 5000);
		session.until("type 0", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Отчет за период: Z-отчетов 2", 10000);
		assertTrue(session.printed("ОТЧЕТ ФП", 10000).contains("Z-отчетов"));
	}

	@Test(timeout = 90000)
	public void logTabsShowModemAndValidatorLines() throws Exception {
		session.startKiosk();
		logIn();
		// the modem is asked for its signal level
		session.until("tab Состояние", "ok", 5000);
		session.until("click Обновить уровень сигнала", "ok", 5000);
		session.until("texts", "Уровень сигнала модема обновлён", 20000);
		session.until("click Ок", "ok", 5000);
		session.until("tab Журналы", "ok", 5000);
		session.until("tab Модем", "ok", 5000);
		session.until("texts", "Stand-in modem: signal level 20", 10000);
		session.until("tab Купюроприёмник", "ok", 5000);
		session.until("control validator fake", "ok", 5000);
		session.until("texts", "validator: unknown note returned", 10000);
	}

	@Test(timeout = 90000)
	public void fiscalServerCheckAnswersFromItsStandIn() throws Exception {
		fiscalRegister();
		session.startKiosk();
		logIn();
		session.until("tab ККМ", "ok", 5000);
		// After "down 3" the error dialog must show the 3; after "up" the same check must succeed.
		session.until("control fiscalserver down 3", "ok", 5000);
		session.until("click Проверка фискального сервера", "ok", 5000);
		session.until("texts", "Ошибка фискального сервера: 3", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("control fiscalserver up", "ok", 5000);
		session.until("click Проверка фискального сервера", "ok", 5000);
		session.until("texts", "Запрос к фискальному серверу выполнен", 10000);
	}
}
