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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * The staff-free utility services of the sample menu (group "Услуги") through the Swing kiosk, after a cash
 * payment made in the same run: 105 check copy, 106/107 payment status, 109 service search, 108 promoter
 * check. The kiosk runs in its own JVM ({@link KioskDriver}) with a fresh copy of the sample home; the
 * stand-in processing server answers from the payment it was sent.
 */
public class KioskUtilityTest {

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-util").toFile();
		FileUtils.copyDirectory(new File("home"), home);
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
				.directory(home).redirectError(new File(home, "err.txt")).start();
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
	}

	@After
	public void tearDown() throws Exception {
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

	private File await(File dir, String name, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			File[] files = dir.listFiles((d, n) -> n.contains(name) && new File(d, n).length() > 0);
			if (files != null && files.length > 0) {
				return files[0];
			}
			Thread.sleep(200);
		}
		return null;
	}

	/** What the printer stand-in has printed, oldest first. */
	private List<String> printed() throws IOException {
		File[] files = new File(home, "printed").listFiles();
		Arrays.sort(files);
		List<String> texts = new ArrayList<String>();
		for (File f : files) {
			texts.add(FileUtils.readFileToString(f, StandardCharsets.UTF_8));
		}
		return texts;
	}

	/** Every line of the receipt (check number, date, service, account, sums) is on the copy. */
	private static void assertCopy(String receipt, String copy) {
		assertTrue(receipt, receipt.contains("Лицевой счёт: 123-456-7890") && receipt.contains("К зачислению: 99.00"));
		for (String line : receipt.split("\n")) {
			assertTrue(line + " is on the copy:\n" + copy, copy.contains(line.trim()));
		}
		assertTrue(copy, copy.contains("КОПИЯ") && !receipt.contains("КОПИЯ"));
	}

	private void open(String service, String screen) throws Exception {
		until("texts", "[Услуги]", 10000);
		until("click Услуги", "ok", 5000);
		until("click " + service, "ok", 5000);
		until("texts", screen, 5000);
	}

	@Test(timeout = 150000)
	public void utilityServicesAfterPayment() throws Exception {
		// a cash payment of 100 to account 1234567890 (check 1, operation 1), 99.00 credited
		until("texts", "[Услуги]", 40000);
		open("Коммунальные услуги", "Лицевой счёт");
		until("type 1234567890", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Внесите деньги", 5000);
		until("control validator note 100", "ok", 5000);
		until("texts", ": 100.00", 5000);
		until("click Оплатить", "ok", 5000);
		until("texts", "принят", 10000);
		until("click Ок", "ok", 5000);
		assertNotNull("the payment reaches the server: " + logTail(), await(new File(home, "server"), "payments.jsonl", 30000));
		String receipt = printed().get(0);

		checkCopy(receipt);
		payStatus();
		advancedPayStatusPrintsCopy(receipt);
		searchOpensService();
		promoter();
	}

	/** 105: a wrong PIN finds nothing and keeps the form; operation and PIN of the receipt print its copy. */
	private void checkCopy(String receipt) throws Exception {
		open("Копия чека", "Пин-код");
		until("field 1 1", "ok", 5000);
		until("field 2 77", "ok", 5000);
		until("click Напечатать", "ok", 5000);
		until("texts", "Чек не найден", 10000);
		until("click Ок", "ok", 5000);
		until("field 2 1", "ok", 5000);
		until("click Напечатать", "ok", 5000);
		until("texts", "Копия чека напечатана", 10000);
		until("click Ок", "ok", 5000);
		List<String> printed = printed();
		assertEquals(2, printed.size());
		assertCopy(receipt, printed.get(1));
	}

	/** 106: a sum the server was not sent finds no payment and keeps the form; the paid one is reported done. */
	private void payStatus() throws Exception {
		open("Статус платежа", "Состояние платежа");
		String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
		until("field 1 1", "ok", 5000);
		until("field 2 " + today, "ok", 5000);
		until("field 3 1234567890", "ok", 5000);
		until("field 4 98", "ok", 5000);
		until("click Проверить", "ok", 5000);
		until("texts", "Платёж не найден", 10000);
		until("click Ок", "ok", 5000);
		until("field 4 99", "ok", 5000);
		until("click Проверить", "ok", 5000);
		until("texts", "Платёж проведён. Служба поддержки: 8-800-000-00-00", 10000);
		until("click Ок", "ok", 5000);
	}

	/** 107: the payment found by check, date, account and sum names its service and offers its copy. */
	private void advancedPayStatusPrintsCopy(String receipt) throws Exception {
		open("Статус платежа (расширенный)", "Состояние платежа");
		until("field 1 1", "ok", 5000);
		until("field 2 0", "ok", 5000);
		until("field 3 1234567890", "ok", 5000);
		until("field 4 99.00", "ok", 5000);
		until("click Проверить", "ok", 5000);
		until("texts", "Платёж найден: Коммунальные услуги", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "Копия чека напечатана", 10000);
		until("click Ок", "ok", 5000);
		List<String> printed = printed();
		assertEquals(3, printed.size());
		assertCopy(receipt, printed.get(2));
	}

	/** 109: typing finds the services whose names hold the text; choosing one opens its input. */
	private void searchOpensService() throws Exception {
		open("Поиск услуги", "Название услуги");
		until("type Моб", "ok", 5000);
		String found = until("texts", "[Мобильная связь (чек по смс)]", 5000);
		assertTrue(found, !found.contains("[Коммунальные услуги]"));
		until("click Мобильная связь", "ok", 5000);
		until("texts", "Номер телефона", 5000);
		until("click Выход", "ok", 5000);
	}

	/** 108: a wrong password is refused and keeps the form; the promoter of the server users is checked in. */
	private void promoter() throws Exception {
		open("Промо-акция", "Вход промоутера");
		until("field 1 promo", "ok", 5000);
		until("field 2 wrong", "ok", 5000);
		until("click Войти", "ok", 5000);
		until("texts", "Неверный логин или пароль промоутера", 10000);
		until("click Ок", "ok", 5000);
		until("field 2 secret", "ok", 5000);
		until("click Войти", "ok", 5000);
		until("texts", "Промоутер отмечен", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);
	}
}
