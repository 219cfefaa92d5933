package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * The Swing kiosk on a fresh copy of the sample home, as it is shipped (one kiosk JVM for the
 * class): the sample answers of the server stand-in pay 103, 104 and 127, a pay-only server screen
 * goes on to the payment, the number portability data of the server sends a moved number to its
 * operator, and the UPS of nut-server (started from home/nut when upsd is installed) locks the
 * kiosk on battery.
 */
public class KioskSampleServerTest {

	/**
	 * Static, since one kiosk and one home serve every test. Each test must start on the menu and
	 * end back on it.
	 */
	private static final KioskSession session = new KioskSession();
	private static File home;
	/** dummy-ups and upsd of nut-server, null when not installed */
	private static Process driver;
	private static Process upsd;

	@BeforeClass
	public static void setUp() throws Exception {
		home = session.copyHome("kiosk-sample");
		HttpServer server = session.startServer();
		KioskSession.replace(new File(home, "server/references/updateOptions.json"), "localhost:8090",
				"localhost:" + server.getAddress().getPort());
		// The UPS must be up before the kiosk, because UPSManager connects only at the start.
		startUps();
		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
	}

	/** The UPS of the README: dummy-ups and upsd with the configuration of home/nut (UPSManager connects at the start) */
	private static void startUps() throws Exception {
		// nut-server installs its binaries under /lib/nut or /usr/lib/nut.
		File bin = new File("/lib/nut");
		if (!new File(bin, "upsd").canExecute()) {
			bin = new File("/usr/lib/nut");
		}
		// Nothing is started when upsd is missing or something already answers on 3493. Then
		// driver and upsd stay null and the UPS test is skipped.
		if (!new File(bin, "upsd").canExecute() || upsStatus() != null) {
			return;
		}
		File nut = new File(home, "nut");
		String user = System.getProperty("user.name");
		driver = nut(new ProcessBuilder(new File(bin, "dummy-ups").getPath(), "-F", "-a", "kiosk", "-u", user), nut, "driver");
		upsd = nut(new ProcessBuilder(new File(bin, "upsd").getPath(), "-F", "-u", user), nut, "upsd");
		long end = System.currentTimeMillis() + 30000;
		String status;
		// The loop waits for a reply that starts with VAR; a null or an error reply keeps it
		// waiting, for up to 30 s.
		while ((status = upsStatus()) == null || !status.startsWith("VAR")) {
			assertTrue("upsd answers: " + status, System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
	}

	private static Process nut(ProcessBuilder pb, File nut, String name) throws Exception {
		// Both processes read their configuration from home/nut and keep their state there, so the
		// driver and upsd find each other. The test edits kiosk.dev in that folder.
		pb.environment().put("NUT_CONFPATH", nut.getAbsolutePath());
		pb.environment().put("NUT_STATEPATH", nut.getAbsolutePath());
		return pb.redirectErrorStream(true).redirectOutput(new File(home, name + ".txt")).start();
	}

	/** The answer of upsd on localhost:3493 to GET VAR kiosk ups.status, null when nothing listens */
	private static String upsStatus() {
		try (Socket s = new Socket()) {
			// The connect waits at most 2 s and the read at most 5 s. Any failure gives null.
			s.connect(new InetSocketAddress("localhost", 3493), 2000);
			s.setSoTimeout(5000);
			Writer w = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII);
			w.write("GET VAR kiosk ups.status\n");
			w.flush();
			return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
		} catch (Exception e) {
			return null;
		}
	}

	@AfterClass
	public static void tearDown() throws Exception {
		session.stopKiosk();
		// upsd goes down before the driver, and waitFor ensures both have ended before the session
		// closes.
		for (Process p : new Process[] { upsd, driver }) {
			if (p != null) {
				p.destroy();
				p.waitFor();
			}
		}
		session.close();
	}

	/** The payment of the service on the server whose form has the value under the key */
	private static JSONObject payment(int service, String key, String value) throws Exception {
		// the queue agent makes its first pass 15 s after the start
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			File f = new File(home, "server/payments.jsonl");
			// A missing file counts as no payments yet.
			for (String line : f.exists() ? FileUtils.readLines(f, StandardCharsets.UTF_8) : Arrays.<String>asList()) {
				JSONObject op = new JSONObject(line);
				// optString gives an empty string for an absent key, so a form without the key
				// never matches.
				if (op.getJSONObject("service").getInt("id") == service && value.equals(op.getJSONObject("form").optString(key))) {
					return op;
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("no payment of " + service + " with " + key + "=" + value + " on the server\n" + session.logTail());
	}

	/** Pays 100 on the sum screen and comes back to the menu */
	private static void pay100() throws Exception {
		// Waiting for 0.00 first makes sure the note goes into the sum screen.
		session.until("texts", "Внесено: 0.00", 10000);
		session.until("control validator note 100", "ok", 5000);
		session.until("texts", "Внесено: 100.00", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "принят", 10000);
		session.until("click Ок", "ok", 5000);
		session.until("texts", "[Услуги]", 10000);
	}

	@Test(timeout = 180000)
	public void sampleAnswersPay103And104And127() throws Exception {
		session.until("click Услуги", "ok", 5000);
		session.until("click Мобильная связь (чек по смс)", "ok", 5000);
		session.until("type 9161234567", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		session.until("texts", "Не удалось определить оператора", 5000);
		session.until("click Ок", "ok", 5000);
		pay100();
		assertEquals("T-1", payment(103, "id1", "9161234567").getJSONObject("form").getString("fp_transaction_id"));

		session.until("click Услуги", "ok", 5000);
		session.until("click Интернет", "ok", 5000);
		session.until("type 12345678", "ok", 5000);
		session.until("click Проверить", "ok", 5000);
		session.until("texts", "Иванов И.И.", 10000);
		session.until("click Оплатить", "ok", 5000);
		pay100();
		assertEquals("Иванов И.И.", payment(104, "id1", "12345678").getJSONObject("form").getString("fio"));

		session.until("click Услуги", "ok", 5000);
		session.until("click Динамическая форма", "ok", 5000);
		pay100();
		assertEquals("Иванов И.И.", payment(127, "id1", "12345678").getJSONObject("form").getString("fio"));
	}

	@Test(timeout = 120000)
	public void payOnlyServerScreenGoesOnToPayment() throws Exception {
		File answer = new File(home, "server/requests/127.json");
		String finish = FileUtils.readFileToString(answer, StandardCharsets.UTF_8);
		String screen = "{\"type\":\"StartSessionResponse\",\"session\":9,\"screen\":{\"code\":\"s1\",\"title\":\"Оплата по счёту\","
				+ "\"actions\":{\"next\":false,\"prev\":false,\"pay\":true},\"fields\":["
				+ "{\"type\":\"TEXT\",\"code\":\"contract\",\"title\":\"Номер счёта\",\"value\":\"\",\"maxLength\":8}]}}";
		// The 127 answer becomes a one-screen session with only pay allowed.
		FileUtils.writeStringToFile(answer, new JSONObject().put("error", 0).put("data", new JSONObject().put("response", screen)).toString(),
				StandardCharsets.UTF_8);
		try {
			session.until("click Услуги", "ok", 5000);
			session.until("click Динамическая форма", "ok", 5000);
			session.until("texts", "Оплата по счёту", 10000);
			session.until("field 1 87654321", "ok", 5000);
		} finally {
			// The answer is restored before Next is pressed, so the finish request gets the
			// shipped answer. Restoring even on failure keeps it intact for the other tests on
			// this home.
			FileUtils.writeStringToFile(answer, finish, StandardCharsets.UTF_8);
		}
		session.until("click Далее", "ok", 5000);
		pay100();
		String requests = session.read("server/received/request.jsonl");
		assertTrue(requests, requests.contains("FinishSessionRequest") && requests.contains("87654321"));
	}

	@Test(timeout = 240000)
	public void movedNumberGoesToItsOperator() throws Exception {
		// the number portability data of the server comes down a minute after the start
		File bucket = session.awaitText(new File(home, "resources/mobile"), "17.csv", 150000, "9031234567");
		assertNotNull("the portability data is downloaded: " + session.logTail(), bucket);
		// the number's range is of an operator that is not in the menu; moved, it is service 102's
		session.until("click Услуги", "ok", 5000);
		session.until("click Мобильная связь", "ok", 5000);
		session.until("texts", "Номер телефона", 5000);
		session.until("type 9031234567", "ok", 5000);
		session.until("click Далее", "ok", 5000);
		String sumScreen = session.until("texts", "Внесено: 0.00", 10000);
		// Without the portability data, this number would get the "operator not found" message.
		assertFalse(sumScreen, sumScreen.contains("Не удалось определить оператора"));
		pay100();
		payment(102, "id1", "9031234567");
	}

	@Test(timeout = 120000)
	public void upsOnBatteryLocksAndBackOnLineReturnsMenu() throws Exception {
		// Skipped when startUps found no upsd or found one already running.
		Assume.assumeTrue("no upsd of nut-server", upsd != null);
		File dev = new File(home, "nut/kiosk.dev");
		String online = FileUtils.readFileToString(dev, StandardCharsets.UTF_8);
		// Changing OL to OB in the dummy-ups device file puts the UPS on battery.
		FileUtils.writeStringToFile(dev, online.replace("ups.status: OL", "ups.status: OB"), StandardCharsets.UTF_8);
		session.until("texts", "Код: 8", 60000);
		// a blocked fiscal controller (code 15) comes after the battery
		session.until("control fcontroller block", "ok", 5000);
		// During the 8 s the fiscal block comes after the battery, and the screen must still show
		// code 8.
		Thread.sleep(8000);
		session.until("texts", "Код: 8", 5000);
		session.until("control fcontroller unblock", "ok", 5000);
		assertNotNull("the event reaches the server",
				session.awaitText(new File(home, "server/received"), "sendEvents", 60000, "Terminal switched to battery operation"));
		// Writing back the original text puts the UPS online, and the menu returns.
		FileUtils.writeStringToFile(dev, online, StandardCharsets.UTF_8);
		session.until("texts", "[Услуги]", 60000);
	}
}
