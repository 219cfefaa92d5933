package ru.torteza.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import ru.torteza.module.input.admin.panels.MainPanel;

/**
 * The staff's service menu of the Swing kiosk beyond the note collection: device states, the log
 * view, the test page of the printer, the coin box collection, the payments waiting in the queue and
 * their unloading to a file, and the collection that pulling the note box out starts behind the
 * collector password. One kiosk serves all methods; the stand-in server declines payments to
 * accounts other than 5555555555, so those stay in the queue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KioskAdminPanelsTest {

	private static final String KNOWN = "5555555555";

	/**
	 * One kiosk serves every test method, so each test depends on the state the earlier ones leave
	 * behind.
	 */
	private static final KioskSession session = new KioskSession();
	private static File home;

	/**
	 * The order of the methods matters: NAME_ASCENDING runs a_, c_, d_, e_, f_ and then g_. The
	 * coin box emptied by d_ is checked again in f_.
	 */
	@BeforeClass
	public static void setUp() throws Exception {
		// This makes a fresh copy of the sample home. Only the files edited below differ from it.
		home = session.copyHome("kiosk-panels");
		// Registers the account for service 101, so payments to it go through.
		FileUtils.writeStringToFile(new File(home, "server/accounts/101.properties"), KNOWN + "=Иванов\n",
				StandardCharsets.UTF_8);
		// pulling the note box out collects the notes (bit 1 of the strategy), without a question; the queue
		// is scanned every 2 s
		File options = new File(home, "references/point-options.xml");
		// String.replace does nothing if the attribute is not written exactly like this in the
		// copied file. In that case the test runs with the sample values.
		FileUtils.writeStringToFile(options, FileUtils.readFileToString(options, StandardCharsets.UTF_8)
				.replace("collectionStrategy2=\"0\"", "collectionStrategy2=\"1\"")
				.replace("queueScanTimeout=\"10\"", "queueScanTimeout=\"2\""), StandardCharsets.UTF_8);
		session.startServer();
		session.startKiosk();
		// Up to 40 s for the kiosk JVM to start and show the main menu.
		session.until("texts", "[Услуги]", 40000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		session.close();
	}

	/** Pays for the utilities of the account with what the device line puts in; back in the main menu. */
	private static void pay(String account, String money, String sum) throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type " + account, "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("control " + money, "ok", 5000);
		session.until("texts", "Внесено: " + sum, 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("click Ок", "ok", 10000);
		session.until("texts", "[Услуги]", 10000);
	}

	/**
	 * The login and password are both admin1. The collections on the server are booked under this
	 * login.
	 */
	private static void logIn() throws Exception {
		session.until("texts", "[Услуги]", 10000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Сервисное меню", "ok", 5000);
		session.until("field 1 admin1", "ok", 5000);
		session.until("field 2 admin1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("tab Главная", "ok", 5000);
	}

	/**
	 * Goes back to the main tab first, because only that tab has the close button.
	 */
	private static void close() throws Exception {
		session.until("tab Главная", "ok", 5000);
		session.until("click Закрыть", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
	}

	@Test
	public void a_mainTabButtonsDoNotCoverEachOther() {
		// The panel is built and laid out without a running kiosk, at a 1280x1024 screen size.
		MainPanel panel = new MainPanel();
		panel.getPanel().setSize(1280, 1024);
		panel.getPanel().doLayout();
		assertFalse(panel.getUnloadPaymentsButton().getBounds().intersects(panel.getCoinMoneyCollectionNominal().getBounds()));
	}

	@Test(timeout = 60000)
	public void a_statesTabFollowsTheDevices() throws Exception {
		logIn();
		session.until("tab Состояние", "ok", 5000);
		session.until("texts", "Купюроприёмник: | Ок", 5000);
		session.until("control validator jam", "ok", 5000);
		session.until("control printer offline", "ok", 5000);
		session.until("texts", "Купюроприёмник: | Ошибка", 5000);
		// The printer state is given up to 20 s to show up, while the note validator gets 5 s.
		session.until("texts", "Принтер: | Ошибка", 20000);
		session.until("control validator ok", "ok", 5000);
		session.until("control printer ok", "ok", 5000);
		session.until("texts", "Купюроприёмник: | Ок", 5000);
		session.until("texts", "Принтер: | Ок", 20000);
		close();
	}

	@Test(timeout = 60000)
	public void g_logTabShowsThePrinterLog() throws Exception {
		logIn();
		session.until("tab Журналы", "ok", 5000);
		session.until("tab Печать", "ok", 5000);
		session.until("control printer offline", "ok", 5000);
		// The finally block brings the printer back online and waits until the states tab says so,
		// even when the log line never shows up.
		try {
			session.until("texts", "Изменился статус принтера", 10000);
		} finally {
			session.until("control printer ok", "ok", 5000);
			session.until("tab Состояние", "ok", 5000);
			session.until("texts", "Принтер: | Ок", 20000);
			close();
		}
	}

	@Test(timeout = 60000)
	public void c_testPrinterPrintsATestPage() throws Exception {
		logIn();
		// "N -1" and the zero sum mark the test page. It is not a real collection.
		session.until("click Проверка принтера", "ok", 5000);
		assertNotNull("the test page is printed", session.awaitText(new File(home, "printed"), "", 10000,
				"ИНКАССАЦИЯ N -1\n", "Инкассатор: admin1\n", "Сумма: 0.00\n"));
		close();
	}

	@Test(timeout = 90000)
	public void d_coinBoxIsCollected() throws Exception {
		pay(KNOWN, "coin in 5", "5.00");
		logIn();
		session.until("tab Касса", "ok", 5000);
		// One 5.00 coin is in the box, paid in by pay() just above.
		session.until("texts", "| 5.00 (1) | Закрыть", 5000);
		session.until("click Инкассация монет", "ok", 5000);
		// the hopper asks where its coins go
		session.until("texts", "Выберите кассеты для инкассации | [Наверх] | [Вниз]", 5000);
		session.until("click Вниз", "ok", 5000);
		session.until("texts", "| 0.00 (0) | Закрыть", 5000);
		close();
		assertNotNull("the coin collection reaches the server: " + session.logTail(), session.awaitText(new File(home, "server"),
				"collections.jsonl", 30000, "\"deviceClass\":\"CoinAcceptor\"", "{\"nominal\":5,"));
	}

	@Test(timeout = 120000)
	public void e_paymentsTabListsTheQueueAndUnloadEmptiesIt() throws Exception {
		pay("2222222222", "validator note 200", "200.00");
		logIn();
		// the server declines the account: the payment waits in the queue
		session.until("tab Платежи", "ok", 5000);
		// The queue is scanned every 2 s (see setUp). The list shows the account grouped as
		// 222-222-2222.
		session.until("texts", "Платёж ; 222-222-2222 ; ", 30000);
		session.until("tab Главная", "ok", 5000);
		// "press" does not wait for the click, because this button opens a modal dialog that would
		// block a waited click.
		session.until("press Выгрузка платежей", "ok", 5000);
		session.until("texts", "[Сохранить]", 5000);
		File file = new File(home, "unloaded.csv");
		session.until("type " + file.getAbsolutePath(), "ok", 5000);
		session.until("click Сохранить", "ok", 5000);
		// One payment is unloaded: the declined one from this test.
		session.until("texts", "Платежи выгружены: 1", 30000);
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("2222222222") && text.contains("\"200.00\""));
		session.until("click Ок", "ok", 5000);
		session.until("tab Платежи", "ok", 5000);
		// Expecting "Закрыть" makes sure the payments panel is shown before its rows are read.
		String rest = session.until("texts", "Закрыть", 5000);
		// The queue may take a while to drop the payment, so this polls every 500 ms for up to 30
		// s.
		for (long end = System.currentTimeMillis() + 30000; rest.contains("222-222-2222") && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			rest = session.until("texts", "Закрыть", 5000);
		}
		assertTrue("the unloaded payment leaves the queue: " + rest, !rest.contains("222-222-2222"));
		close();
	}

	@Test(timeout = 90000)
	public void f_pulledNoteBoxIsCollectedBehindTheCollectorPassword() throws Exception {
		pay(KNOWN, "validator note 500", "500.00");
		// Pulling the box out starts a collection, because setUp set bit 1 of collectionStrategy2.
		session.until("control validator box out", "ok", 5000);
		session.until("texts", "Введите пароль инкассатора", 10000);
		// a wrong password asks again
		session.until("type 9999", "ok", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "Неверный пароль", 10000);
		// 1234 is the collector password. The collection on the server is still booked under
		// admin1.
		session.until("type 1234", "ok", 5000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
		session.until("control validator box in", "ok", 5000);
		assertNotNull("the note collection reaches the server: " + session.logTail(), session.awaitText(new File(home, "server"),
				"collections.jsonl", 30000, "\"deviceClass\":\"CashAcceptor\"", "{\"nominal\":500,", "\"login\":\"admin1\""));
		logIn();
		session.until("tab Касса", "ok", 5000);
		// The coin box is still empty after d_, because the note collection does not touch it.
		session.until("texts", "Инкассация монет | 0.00 (0) |", 5000);
		close();
	}
}
