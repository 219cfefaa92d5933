package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The staff's service menu of the Swing kiosk: after a customer's note went into the cash box, the
 * staff open the menu item "Сервисное меню", are refused with a wrong password, log in as the sample
 * user and collect the notes. The collection receipt comes out of the printer stand-in, the
 * collection reaches the stand-in processing server, and the box stays empty after a restart of the
 * kiosk. (The sample printer is a plain POS printer: the menu offers no KKM tab, so no X report.)
 */
public class KioskServiceMenuTest {

	/**
	 * The no-argument constructor gives failure messages a 3000-character log tail.
	 */
	private final KioskSession session = new KioskSession();
	private File home;

	@Before
	public void setUp() throws Exception {
		home = session.copyHome("kiosk-admin");
		session.startServer();
		session.startKiosk();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	@Test(timeout = 120000)
	public void notesAreCollectedInServiceMenu() throws Exception {
		// a customer's note goes into the cash box
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("type 1234567890", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", ": 100.00", 5000);
		session.until("click Оплатить", "ok", 5000);
		session.until("click Ок", "ok", 10000);
		session.until("texts", "[Услуги]", 10000);

		// a wrong password is refused, the login screen stays
		session.until("click Услуги", "ok", 5000);
		session.until("click Сервисное меню", "ok", 5000);
		session.until("field 1 admin1", "ok", 5000);
		session.until("field 2 wrong1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Неверный логин или пароль", 5000);
		session.until("click Ок", "ok", 5000);
		// Only the password is re-entered: after the refusal the login field still holds admin1.
		session.until("field 2 admin1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("tab Касса", "ok", 5000);
		// Before the collection the tab shows 100.00 from one note; texts match by contains, so
		// the columns must come in this order.
		session.until("texts", "Инкассация монет | 100.00 (1) | 0.00 (0)", 5000);

		session.until("click Инкассация купюр", "ok", 5000);
		session.until("texts", "Инкассация монет | 0.00 (0) | 0.00 (0)", 5000);
		session.until("click Закрыть", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);

		// The empty name matches every file in printed/.
		File receipt = session.awaitText(new File(home, "printed"), "", 10000, "ИНКАССАЦИЯ");
		assertNotNull("the collection receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		// (?s) lets .* cross line breaks; collector, device and sum must be three consecutive
		// lines, the sum with two decimals.
		assertTrue(text, text.matches("(?s)ИНКАССАЦИЯ N 1\n.*Инкассатор: admin1\nУстройство: CashAcceptor\nСумма: 100\\.00\n.*"));

		File collections = session.awaitText(new File(home, "server"), "collections.jsonl", 30000, "deviceClass");
		assertNotNull("the collection reaches the server: " + session.logTail(), collections);
		// Only the first line is read, so this collection must be the first the server got in this
		// run, with id 1.
		JSONObject mc = new JSONObject(FileUtils.readLines(collections, StandardCharsets.UTF_8).get(0));
		assertEquals(1, mc.getInt("id"));
		assertEquals("CashAcceptor", mc.getString("deviceClass"));
		assertEquals("admin1", mc.getJSONObject("user").getString("login"));
		JSONArray units = mc.getJSONObject("keeper").getJSONArray("cashUnits");
		assertEquals(1, units.length());
		assertEquals(100, units.getJSONArray(0).getJSONObject(0).getInt("nominal"));
		// A cashUnits entry is a pair of a nominal object and a count: here one note of 100.
		assertEquals(1, units.getJSONArray(0).getInt(1));

		// the box stays empty after a restart
		session.stopKiosk();
		// The home copy and the server outlive stopKiosk, so the restarted kiosk sees the state
		// left by the collection.
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
		session.until("click Услуги", "ok", 5000);
		session.until("click Сервисное меню", "ok", 5000);
		session.until("field 1 admin1", "ok", 5000);
		session.until("field 2 admin1", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("tab Касса", "ok", 5000);
		session.until("texts", "Инкассация монет | 0.00 (0) | 0.00 (0)", 5000);
	}
}
