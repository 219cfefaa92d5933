package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * The staff's service menu of the Swing kiosk: after a customer's note went into the cash box, the
 * staff open the menu item "Сервисное меню", are refused with a wrong password, log in as the sample
 * user and collect the notes. The collection receipt comes out of the printer stand-in, the
 * collection reaches the stand-in processing server, and the box stays empty after a restart of the
 * kiosk. (The sample printer is a plain POS printer: the menu offers no KKM tab, so no X report.)
 */
public class KioskServiceMenuTest {

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-admin").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		File conf = new File(home, "configuration.xml");
		FileUtils.writeStringToFile(conf, FileUtils.readFileToString(conf, StandardCharsets.UTF_8).replace(
				"\"http-port\" value=\"8090\"", "\"http-port\" value=\"" + server.getAddress().getPort() + "\""),
				StandardCharsets.UTF_8);
		startKiosk();
	}

	private void startKiosk() throws Exception {
		int appPort;
		try (ServerSocket s = new ServerSocket(0)) {
			appPort = s.getLocalPort();
		}
		kiosk = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + appPort,
				"-cp", System.getProperty("java.class.path"), KioskDriver.class.getName()))
				.directory(home).redirectError(ProcessBuilder.Redirect.appendTo(new File(home, "err.txt"))).start();
		commands = new OutputStreamWriter(kiosk.getOutputStream(), StandardCharsets.UTF_8);
		final Process p = kiosk;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					if (line.startsWith("> ")) {
						answers.add(line.substring(2));
					}
				}
			} catch (IOException e) {
				// the kiosk has ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	private void stopKiosk() throws Exception {
		if (kiosk != null) {
			kiosk.getOutputStream().close();
			if (!kiosk.waitFor(5, TimeUnit.SECONDS)) {
				kiosk.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
			kiosk = null;
		}
	}

	@After
	public void tearDown() throws Exception {
		stopKiosk();
		if (server != null) {
			server.stop(0);
		}
		FileUtils.deleteQuietly(home);
	}

	/** Sends a driver command until its answer contains the expected text (or the time is up). */
	private String until(String command, String expected, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		String answer = null;
		do {
			answers.clear();
			commands.write(command + "\n");
			commands.flush();
			answer = answers.poll(10, TimeUnit.SECONDS);
			if (answer != null && answer.contains(expected)) {
				return answer;
			}
			Thread.sleep(200);
		} while (System.currentTimeMillis() < end && kiosk.isAlive());
		throw new AssertionError("'" + command + "' gives no '" + expected + "' but: " + answer + "\n" + logTail());
	}

	private String logTail() throws IOException {
		File log = new File(home, "log/terminal.log");
		String text = log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "(no log)";
		return text.substring(Math.max(0, text.length() - 3000));
	}

	private File await(File dir, String name, String content, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			File[] files = dir.listFiles((d, n) -> n.contains(name));
			for (File f : files == null ? new File[0] : files) {
				if (FileUtils.readFileToString(f, StandardCharsets.UTF_8).contains(content)) {
					return f;
				}
			}
			Thread.sleep(200);
		}
		return null;
	}

	@Test(timeout = 120000)
	public void notesAreCollectedInServiceMenu() throws Exception {
		// a customer's note goes into the cash box
		until("texts", "[Услуги]", 40000);
		until("click Услуги", "ok", 5000);
		until("click Коммунальные услуги", "ok", 5000);
		until("type 1234567890", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("control validator note 100", "ok", 5000);
		until("texts", ": 100.00", 5000);
		until("click Оплатить", "ok", 5000);
		until("click Ок", "ok", 10000);
		until("texts", "[Услуги]", 10000);

		// a wrong password is refused, the login screen stays
		until("click Услуги", "ok", 5000);
		until("click Сервисное меню", "ok", 5000);
		until("field 1 admin", "ok", 5000);
		until("field 2 wrong1", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Неверный логин или пароль", 5000);
		until("click Ок", "ok", 5000);
		until("field 2 admin", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("tab Касса", "ok", 5000);
		until("texts", "Инкассация монет | 100.00 (1) | 0.00 (0)", 5000);

		until("click Инкассация купюр", "ok", 5000);
		until("texts", "Инкассация монет | 0.00 (0) | 0.00 (0)", 5000);
		until("click Закрыть", "ok", 5000);
		until("texts", "[Услуги]", 10000);

		File receipt = await(new File(home, "printed"), "", "ИНКАССАЦИЯ", 10000);
		assertNotNull("the collection receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s)ИНКАССАЦИЯ N 1\n.*Инкассатор: admin\nУстройство: CashAcceptor\nСумма: 100\\.00\n.*"));

		File collections = await(new File(home, "server"), "collections.jsonl", "deviceClass", 30000);
		assertNotNull("the collection reaches the server: " + logTail(), collections);
		JSONObject mc = new JSONObject(FileUtils.readLines(collections, StandardCharsets.UTF_8).get(0));
		assertEquals(1, mc.getInt("id"));
		assertEquals("CashAcceptor", mc.getString("deviceClass"));
		assertEquals("admin", mc.getJSONObject("user").getString("login"));
		JSONArray units = mc.getJSONObject("keeper").getJSONArray("cashUnits");
		assertEquals(1, units.length());
		assertEquals(100, units.getJSONArray(0).getJSONObject(0).getInt("nominal"));
		assertEquals(1, units.getJSONArray(0).getInt(1));

		// the box stays empty after a restart
		stopKiosk();
		startKiosk();
		until("texts", "[Услуги]", 40000);
		until("click Услуги", "ok", 5000);
		until("click Сервисное меню", "ok", 5000);
		until("field 1 admin", "ok", 5000);
		until("field 2 admin", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("tab Касса", "ok", 5000);
		until("texts", "Инкассация монет | 0.00 (0) | 0.00 (0)", 5000);
	}
}
