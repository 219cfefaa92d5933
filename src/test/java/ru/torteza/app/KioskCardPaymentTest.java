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
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;
import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * A whole bank-card payment through the Swing kiosk: service 101 (its home copy allows cash and card),
 * account number, "by card", the card into the reader stand-in, the PIN on the pinpad stand-in; the
 * card centre stand-in takes the sum off the card, the receipt comes out of the printer stand-in and
 * the payment reaches the stand-in processing server. The kiosk runs in its own JVM ({@link KioskDriver}).
 */
public class KioskCardPaymentTest {

	private File home;
	private HttpServer server;
	private HttpServer centre;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private static void replace(File file, String from, String to) throws IOException {
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(file + " holds " + from, text.contains(from));
		FileUtils.writeStringToFile(file, text.replaceFirst(Pattern.quote(from), to), StandardCharsets.UTF_8);
	}

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-card").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
		replace(new File(home, "configuration.xml"), "\"http-port\" value=\"8090\"",
				"\"http-port\" value=\"" + server.getAddress().getPort() + "\"");
		replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
		// the sample menu has no card service: service 101 (the first) takes cash (1) and card (4)
		replace(new File(home, "references/menu.xml"), "paymentSchemaFlags=\"1\"", "paymentSchemaFlags=\"5\"");
		// a POS terminal (its config file) would take card payments before the card module
		FileUtils.forceDelete(new File(home, "resources/dev/pos/config.properties"));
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
		if (centre != null) {
			centre.stop(0);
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

	/** Waits until no text on the screen contains the given one. */
	private void gone(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (until("texts", "", 5000).contains(text)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("still on the screen: " + text + "\n" + logTail());
			}
			Thread.sleep(200);
		}
	}

	@Test(timeout = 120000)
	public void cardPaymentIsTakenPrintedAndReachesServer() throws Exception {
		until("texts", "[Услуги]", 40000);
		until("click Услуги", "ok", 5000);
		until("click Коммунальные услуги", "ok", 5000);
		until("texts", "Лицевой счёт", 5000);
		until("type 1234567890", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Выберите способ оплаты", 10000);
		until("click Картой", "ok", 5000);
		until("texts", "Введите сумму", 10000);
		until("type 100", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Вставьте карту в картридер", 10000);
		until("click Далее", "ok", 5000);
		until("texts", "Банковская карта", 10000);
		until("control cardreader card 4276000000000017", "ok", 5000);
		gone("Банковская карта", 10000);
		until("control pinpad pin 1234", "ok", 5000);
		until("texts", "Заберите карту", 10000);
		until("control cardreader take", "ok", 5000);
		until("texts", "принят", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);

		// the centre took the sum with the commission (100.00 + 1.01) off the card
		File centreDir = new File(home, "cardcentre");
		assertTrue(FileUtils.readFileToString(new File(centreDir, "cards.properties"), StandardCharsets.UTF_8)
				.contains("4276000000000017=1234;1489899;"));
		String[] purchase = null;
		for (String line : FileUtils.readLines(new File(centreDir, "journal.txt"), StandardCharsets.UTF_8)) {
			if (line.contains("\tpurchase\t")) {
				purchase = line.split("\t");
			}
		}
		assertNotNull("the centre booked a purchase", purchase);
		assertEquals("10101", purchase[5]);
		String rrn = purchase[7];

		File receipt = await(new File(home, "printed"), "", 10000);
		assertNotNull("a receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Лицевой счёт: 123-456-7890") && text.contains("Номер карты: 427600******0017")
				&& text.contains("RRN: " + rrn));
		assertTrue(text, text.matches("(?s).*Внесено:\\s+101\\.01.*К зачислению:\\s+100\\.00.*Комиссия:\\s+1\\.01.*"));

		// the queue agent makes its first pass 15 s after the start
		File payments = await(new File(home, "server"), "payments.jsonl", 30000);
		assertNotNull("the payment reaches the server: " + logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(101, op.getJSONObject("service").getInt("id"));
		assertEquals("1234567890", op.getJSONObject("form").getString("id1"));
		assertEquals(rrn, op.getJSONObject("cashlessData").getString("retrRefNumber"));
		assertEquals("427600******0017", op.getJSONObject("cashlessData").getString("cardNumber"));
		JSONObject sum = op.getJSONObject("sumResult");
		assertEquals(0, sum.getInt("cash"));
		assertEquals(101.01, sum.getDouble("cashLess"), 0.001);
		assertEquals(100, sum.getInt("out"));
		assertEquals(1.01, sum.getDouble("commission"), 0.001);
	}
}
