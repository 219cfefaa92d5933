package ru.torteza.app;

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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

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

	private static File home;
	private static HttpServer server;
	private static Process kiosk;
	private static Writer commands;
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-panels").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		FileUtils.writeStringToFile(new File(home, "server/accounts/101.properties"), KNOWN + "=Иванов\n",
				StandardCharsets.UTF_8);
		// pulling the note box out collects the notes (bit 1 of the strategy), without a question; the queue
		// is scanned every 2 s
		File options = new File(home, "references/point-options.xml");
		FileUtils.writeStringToFile(options, FileUtils.readFileToString(options, StandardCharsets.UTF_8)
				.replace("collectionStrategy2=\"0\"", "collectionStrategy2=\"1\"")
				.replace("queueScanTimeout=\"10\"", "queueScanTimeout=\"2\""), StandardCharsets.UTF_8);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		File conf = new File(home, "configuration.xml");
		FileUtils.writeStringToFile(conf, FileUtils.readFileToString(conf, StandardCharsets.UTF_8).replace(
				"\"http-port\" value=\"8090\"", "\"http-port\" value=\"" + server.getAddress().getPort() + "\""),
				StandardCharsets.UTF_8);
		int appPort;
		try (ServerSocket s = new ServerSocket(0)) {
			appPort = s.getLocalPort();
		}
		kiosk = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + appPort,
				"-cp", System.getProperty("java.class.path"), KioskDriver.class.getName()))
				.directory(home).redirectError(ProcessBuilder.Redirect.appendTo(new File(home, "err.txt"))).start();
		commands = new OutputStreamWriter(kiosk.getOutputStream(), StandardCharsets.UTF_8);
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(kiosk.getInputStream(), StandardCharsets.UTF_8))) {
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
		until("texts", "[Услуги]", 40000);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (kiosk != null) {
			kiosk.getOutputStream().close();
			if (!kiosk.waitFor(5, TimeUnit.SECONDS)) {
				kiosk.destroyForcibly().waitFor(5, TimeUnit.SECONDS);
			}
		}
		if (server != null) {
			server.stop(0);
		}
		FileUtils.deleteQuietly(home);
	}

	/** Sends a driver command until its answer contains the expected text (or the time is up). */
	private static String until(String command, String expected, long millis) throws Exception {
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

	private static String logTail() throws IOException {
		File log = new File(home, "log/terminal.log");
		String text = log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "(no log)";
		return text.substring(Math.max(0, text.length() - 3000));
	}

	/** The file of dir whose name holds name and whose text holds all of contents, or null when the time is up. */
	private static File await(File dir, String name, long millis, String... contents) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			File[] files = dir.listFiles((d, n) -> n.contains(name));
			for (File f : files == null ? new File[0] : files) {
				String text = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
				if (Arrays.stream(contents).allMatch(text::contains)) {
					return f;
				}
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** Pays for the utilities of the account with what the device line puts in; back in the main menu. */
	private static void pay(String account, String money, String sum) throws Exception {
		until("click Услуги", "ok", 5000);
		until("click Коммунальные услуги", "ok", 5000);
		until("type " + account, "ok", 5000);
		until("click Далее", "ok", 5000);
		until("control " + money, "ok", 5000);
		until("texts", "Внесено: " + sum, 5000);
		until("click Оплатить", "ok", 5000);
		until("click Ок", "ok", 10000);
		until("texts", "[Услуги]", 10000);
	}

	private static void logIn() throws Exception {
		until("texts", "[Услуги]", 10000);
		until("click Услуги", "ok", 5000);
		until("click Сервисное меню", "ok", 5000);
		until("field 1 admin", "ok", 5000);
		until("field 2 admin", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("tab Главная", "ok", 5000);
	}

	private static void close() throws Exception {
		until("tab Главная", "ok", 5000);
		until("click Закрыть", "ok", 5000);
		until("texts", "[Услуги]", 10000);
	}

	@Test(timeout = 60000)
	public void a_statesTabFollowsTheDevices() throws Exception {
		logIn();
		until("tab Состояние", "ok", 5000);
		until("texts", "Купюроприёмник: | Ок", 5000);
		until("control validator jam", "ok", 5000);
		until("control printer offline", "ok", 5000);
		until("texts", "Купюроприёмник: | Ошибка", 5000);
		until("texts", "Принтер: | Ошибка", 20000);
		until("control validator ok", "ok", 5000);
		until("control printer ok", "ok", 5000);
		until("texts", "Купюроприёмник: | Ок", 5000);
		until("texts", "Принтер: | Ок", 20000);
		close();
	}

	@Test(timeout = 60000)
	public void g_logTabShowsThePrinterLog() throws Exception {
		logIn();
		until("tab Журналы", "ok", 5000);
		until("tab Печать", "ok", 5000);
		until("control printer offline", "ok", 5000);
		try {
			until("texts", "Изменился статус принтера", 10000);
		} finally {
			until("control printer ok", "ok", 5000);
			until("tab Состояние", "ok", 5000);
			until("texts", "Принтер: | Ок", 20000);
			close();
		}
	}

	@Test(timeout = 60000)
	public void c_testPrinterPrintsATestPage() throws Exception {
		logIn();
		until("click Проверка принтера", "ok", 5000);
		assertNotNull("the test page is printed", await(new File(home, "printed"), "", 10000,
				"ИНКАССАЦИЯ N -1\n", "Инкассатор: admin\n", "Сумма: 0.00\n"));
		close();
	}

	@Test(timeout = 90000)
	public void d_coinBoxIsCollected() throws Exception {
		pay(KNOWN, "coin in 5", "5.00");
		logIn();
		until("tab Касса", "ok", 5000);
		until("texts", "| 5.00 (1) | Закрыть", 5000);
		until("click Инкассация монет", "ok", 5000);
		// the hopper asks where its coins go
		until("click Отмена", "ok", 5000);
		until("texts", "| 0.00 (0) | Закрыть", 5000);
		close();
		assertNotNull("the coin collection reaches the server: " + logTail(), await(new File(home, "server"),
				"collections.jsonl", 30000, "\"deviceClass\":\"CoinAcceptor\"", "{\"nominal\":5,"));
	}

	@Test(timeout = 120000)
	public void e_paymentsTabListsTheQueueAndUnloadEmptiesIt() throws Exception {
		pay("2222222222", "validator note 200", "200.00");
		logIn();
		// the server declines the account: the payment waits in the queue
		until("tab Платежи", "ok", 5000);
		until("texts", "Платёж ; 222-222-2222 ; ", 30000);
		until("tab Главная", "ok", 5000);
		until("press Выгрузка платежей", "ok", 5000);
		until("texts", "[Сохранить]", 5000);
		File file = new File(home, "unloaded.csv");
		until("type " + file.getAbsolutePath(), "ok", 5000);
		until("click Сохранить", "ok", 5000);
		until("texts", "Платежи выгружены: 1", 30000);
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("2222222222") && text.contains("\"200.00\""));
		until("click Ок", "ok", 5000);
		until("tab Платежи", "ok", 5000);
		String rest = until("texts", "Закрыть", 5000);
		for (long end = System.currentTimeMillis() + 30000; rest.contains("222-222-2222") && System.currentTimeMillis() < end;) {
			Thread.sleep(500);
			rest = until("texts", "Закрыть", 5000);
		}
		assertTrue("the unloaded payment leaves the queue: " + rest, !rest.contains("222-222-2222"));
		close();
	}

	@Test(timeout = 90000)
	public void f_pulledNoteBoxIsCollectedBehindTheCollectorPassword() throws Exception {
		pay(KNOWN, "validator note 500", "500.00");
		until("control validator box out", "ok", 5000);
		until("texts", "Введите пароль инкассатора", 10000);
		// a wrong password asks again
		until("type 9999", "ok", 5000);
		until("click Ок", "ok", 5000);
		until("texts", "Неверный пароль", 10000);
		until("type 1234", "ok", 5000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);
		until("control validator box in", "ok", 5000);
		assertNotNull("the note collection reaches the server: " + logTail(), await(new File(home, "server"),
				"collections.jsonl", 30000, "\"deviceClass\":\"CashAcceptor\"", "{\"nominal\":500,", "\"login\":\"admin\""));
		logIn();
		until("tab Касса", "ok", 5000);
		until("texts", "Инкассация монет | 0.00 (0) |", 5000);
		close();
	}
}
