package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * A mobile payment with change through the Swing kiosk ({@link KioskDriver} in its own JVM, fresh
 * copy of the sample home): service 102, a phone number that the capacity file resolves to that
 * service, a 100 note for a service paying at most 50. The payout dispatcher gives the change as
 * the sample service's change type says (1: a change PIN card): the PIN is printed on the receipt
 * and sent to the processing server with the payment, no coins leave the hopper.
 */
public class KioskChangeTest {

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-change").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		// number ranges of the mobile services (FederalNumberValidator reads <home>/capacity.xml)
		FileUtils.writeStringToFile(new File(home, "capacity.xml"), "<root><capacity lenght=\"10\">"
				+ "<c p=\"102\" f=\"9160000000\" t=\"9169999999\"/></capacity></root>", StandardCharsets.UTF_8);
		File menu = new File(home, "references/menu.xml");
		String xml = FileUtils.readFileToString(menu, StandardCharsets.UTF_8);
		String limit = "code=\"102\" providerType=\"Mobile\" processingType=\"Offline\" verifyType=\"None\" minComm=\"0.0\" minSum=\"1.0\" maxSum=\"";
		assertTrue("service 102 of the sample menu", xml.contains(limit + "15000.0\""));
		FileUtils.writeStringToFile(menu, xml.replace(limit + "15000.0\"", limit + "50.0\""), StandardCharsets.UTF_8);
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
	public void mobilePaymentGivesChangeOnPinCard() throws Exception {
		until("texts", "[Услуги]", 40000);
		until("click Услуги", "ok", 5000);
		until("click Мобильная связь", "ok", 5000);
		until("texts", "Номер телефона", 5000);
		// a short number fails the field's check: the kiosk asks, Cancel keeps the number screen
		until("type 91612", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Номер не найден", 5000);
		until("click Отмена", "ok", 5000);
		// a number of the service's range goes on to the payment without a question
		until("type 9161234567", "ok", 5000);
		until("click Далее", "ok", 5000);
		String sumScreen = until("texts", "[Карта сдачи]", 5000);
		assertFalse(sumScreen, sumScreen.contains("Вопрос"));
		until("control validator note 100", "ok", 5000);
		until("texts", "Внесено: 100.00 | К оплате: 1.01", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "Сдача 49.49 руб. на карте возврата", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);

		File receipt = await(new File(home, "printed"), "", 10000);
		assertNotNull("a receipt is printed", receipt);
		String text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Номер телефона: 8(916)123-4567"));
		assertTrue(text, text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+50\\.00.*Комиссия:\\s+0\\.51.*"));
		Matcher pin = Pattern.compile("Карта сдачи: 49\\.49, ПИН-код: (\\d{8})").matcher(text);
		assertTrue(text, pin.find());
		assertFalse("no coins paid out", new File(home, "hopper-out").exists());

		// the queue agent makes its first pass 15 s after the start
		File payments = await(new File(home, "server"), "payments.jsonl", 30000);
		assertNotNull("the payment reaches the server: " + logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(102, op.getJSONObject("service").getInt("id"));
		assertEquals("9161234567", op.getJSONObject("form").getString("id1"));
		assertEquals(1, op.getInt("paybackType"));
		assertEquals(pin.group(1), op.getString("pinCode"));
		assertEquals(49.49, op.getDouble("pinCodeNominal"), 0);
		JSONObject sum = op.getJSONObject("sumResult");
		assertEquals(100, sum.getInt("cash"));
		assertEquals(50, sum.getInt("out"));
		assertEquals(0.51, sum.getDouble("commission"), 0);
		assertEquals(49.49, sum.getDouble("change"), 0);
	}
}
