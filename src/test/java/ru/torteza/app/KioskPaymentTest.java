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
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * A whole cash payment through the Swing kiosk, as a customer makes it: menu group, service 101,
 * account number, a note into the validator stand-in, pay; the receipt comes out of the printer
 * stand-in and the payment reaches the stand-in processing server. The kiosk runs in its own JVM
 * ({@link KioskDriver}) with a fresh copy of the sample home.
 */
public class KioskPaymentTest {

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-pay").toFile();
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

	@Test(timeout = 90000)
	public void cashPaymentIsPrintedAndReachesServer() throws Exception {
		until("texts", "[Услуги]", 40000);
		until("click Услуги", "ok", 5000);
		until("click Коммунальные услуги", "ok", 5000);
		until("texts", "Лицевой счёт", 5000);
		until("type 1234567890", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Внесите деньги", 5000);
		until("control validator note 100", "ok", 5000);
		until("texts", ": 100.00", 5000);
		until("click Оплатить", "ok", 5000);
		until("texts", "принят", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);

		File receipt = await(new File(home, "printed"), "", 10000);
		assertNotNull("a receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Лицевой счёт: 123-456-7890"));
		assertTrue(text, text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+99\\.00.*Комиссия:\\s+1\\.00.*"));

		// the queue agent makes its first pass 15 s after the start
		File payments = await(new File(home, "server"), "payments.jsonl", 30000);
		assertNotNull("the payment reaches the server: " + logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(101, op.getJSONObject("service").getInt("id"));
		assertEquals("1234567890", op.getJSONObject("form").getString("id1"));
		JSONObject sum = op.getJSONObject("sumResult");
		assertEquals(100, sum.getInt("cash"));
		assertEquals(99, sum.getInt("out"));
		assertEquals(1, sum.getInt("commission"));
	}
}
