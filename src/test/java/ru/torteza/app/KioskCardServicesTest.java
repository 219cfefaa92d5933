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
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.cards.stub.CardCentreStub;
import ru.torteza.ecard.stub.ECardCentreStub;
import ru.torteza.srv.stub.ProcessingServerStub;

/**
 * The card services of the sample menu through the Swing kiosk ({@link KioskDriver}, one kiosk JVM for
 * the class): card balance (115), card statement (116) and cash to card (117) through the card reader,
 * the PIN pad and the card centre stand-ins; the transport card top-up (121) through the reader
 * {@code ecard} and the e-card centre stand-in.
 */
public class KioskCardServicesTest {

	private static File home;
	private static HttpServer server;
	private static HttpServer centre;
	private static HttpServer ecentre;
	private static Process kiosk;
	private static Writer commands;
	private static final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	private static void replace(File file, String from, String to) throws IOException {
		String text = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		assertTrue(file + " holds " + from, text.contains(from));
		FileUtils.writeStringToFile(file, text.replaceFirst(Pattern.quote(from), to), StandardCharsets.UTF_8);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-cards").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		// an earlier purchase of the first sample card, for its statement
		FileUtils.writeStringToFile(new File(home, "cardcentre/journal.txt"),
				"01.12.2026 10:00\t10000001\t000001\tpurchase\t4276000000000017\t10101\t\t263350000001\n", StandardCharsets.UTF_8);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		centre = new CardCentreStub(new File(home, "cardcentre")).start(0);
		ecentre = new ECardCentreStub(new File(home, "ecardcentre")).start(0);
		replace(new File(home, "configuration.xml"), "\"http-port\" value=\"8090\"",
				"\"http-port\" value=\"" + server.getAddress().getPort() + "\"");
		replace(new File(home, "conf.xml"), "localhost:8091", "localhost:" + centre.getAddress().getPort());
		replace(new File(home, "mppk/mppk.properties"), "localhost:8092", "localhost:" + ecentre.getAddress().getPort());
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
		for (HttpServer s : new HttpServer[] { server, centre, ecentre }) {
			if (s != null) {
				s.stop(0);
			}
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

	private static String read(String path) throws IOException {
		return FileUtils.readFileToString(new File(home, path), StandardCharsets.UTF_8);
	}

	/** The text of the printed document holding the given text */
	private static String printed(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			File[] files = new File(home, "printed").listFiles();
			for (File f : files == null ? new File[0] : files) {
				String t = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
				if (t.contains(text)) {
					return t;
				}
			}
			Thread.sleep(200);
		}
		throw new AssertionError("nothing printed with " + text + "\n" + logTail());
	}

	/** Opens a card service and gets through its card and PIN */
	private static void cardAndPin(String service, String pan, String pin) throws Exception {
		until("click Услуги", "ok", 5000);
		until("click " + service, "ok", 5000);
		until("texts", "Вставьте карту в картридер", 10000);
		until("click Далее", "ok", 5000);
		until("texts", "Банковская карта", 10000);
		until("control cardreader card " + pan, "ok", 5000);
		long end = System.currentTimeMillis() + 10000;
		while (until("texts", "", 5000).contains("Банковская карта") && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		until("control pinpad pin " + pin, "ok", 5000);
	}

	private static void takeCard() throws Exception {
		until("texts", "Заберите карту", 10000);
		until("control cardreader take", "ok", 5000);
	}

	@Test(timeout = 60000)
	public void balanceIsShownFromTheCentre() throws Exception {
		cardAndPin("Баланс карты", "4276000000000017", "1234");
		until("click На экране", "ok", 10000);
		String screen = until("texts", "Всего: 20000.00", 10000);
		assertTrue(screen, screen.contains("Собственные средства: 15000.00") && screen.contains("Кредитный лимит: 5000.00"));
		until("click Ок", "ok", 5000);
		takeCard();
		until("texts", "[Услуги]", 10000);
	}

	@Test(timeout = 60000)
	public void statementIsPrinted() throws Exception {
		cardAndPin("Выписка по карте", "4276000000000017", "1234");
		until("texts", "Выписка получена", 10000);
		until("click Ок", "ok", 5000);
		takeCard();
		until("texts", "[Услуги]", 10000);
		String text = printed("ВЫПИСКА ПО КАРТЕ", 10000);
		assertTrue(text, text.contains("Карта: 427600******0017") && text.contains("Доступный остаток: 20000.00")
				&& text.matches("(?s).*01\\.12\\.2026 10:00 -101\\.01 purchase.*"));
	}

	@Test(timeout = 60000)
	public void cashGoesToTheCard() throws Exception {
		cardAndPin("Пополнение карты", "4276000000000025", "4321");
		until("texts", "Внесено: 0.00", 10000);
		until("control validator note 100", "ok", 5000);
		until("texts", "Внесено: 100.00", 10000);
		until("click Далее", "ok", 5000);
		takeCard();
		until("texts", "принят", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);
		// 100.00 in: 99.00 on the card, 1.00 commission
		assertTrue(read("cardcentre/cards.properties").contains("4276000000000025=4321;34900;"));
		assertTrue(read("cardcentre/journal.txt").matches("(?s).*\tdeposit\t4276000000000025\t9900\t.*"));
		String text = printed("Пополнение карты", 10000);
		assertTrue(text, text.contains("Номер карты: 427600******0025")
				&& text.matches("(?s).*Внесено:\\s+100\\.00.*К зачислению:\\s+99\\.00.*Комиссия:\\s+1\\.00.*"));
	}

	@Test(timeout = 60000)
	public void transportCardIsToppedUp() throws Exception {
		until("click Услуги", "ok", 5000);
		until("click Электронные карты", "ok", 5000);
		until("texts", "Приложите карту к считывателю", 10000);
		until("control ecard present 0123456789", "ok", 5000);
		until("texts", "Баланс 150.00", 10000);
		until("click Далее", "ok", 5000);
		until("texts", "Введите номинал", 10000);
		until("type 100", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "К оплате: 101.01", 10000);
		until("control validator note 100", "ok", 5000);
		until("control coin in 2", "ok", 5000);
		until("texts", "Внесено: 102.00", 10000);
		until("click Далее", "ok", 5000);
		until("texts", "принят", 15000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);
		until("control ecard remove", "ok", 5000);
		// the sum goes to the centre in kopecks: 150.00 + 100.00
		assertTrue(read("ecardcentre/cards.properties").contains("0123456789=Транспортная карта;TK;01;25000;"));
		assertTrue(read("ecardcentre/journal.txt").matches("(?s).*\ttopup\t0123456789\t10000\t.*"));
		File[] records = new File(home, "mppk/PathToUploadData").listFiles((d, n) -> n.endsWith("_0123456789.enc"));
		assertNotNull(records);
		assertTrue(records.length == 1 && FileUtils.readFileToString(records[0], StandardCharsets.UTF_8).contains("amount=10000"));
		String text = printed("Электронные карты", 10000);
		assertTrue(text, text.contains("Номер карты: 01 0123456789")
				&& text.matches("(?s).*Внесено:\\s+102\\.00.*К зачислению:\\s+100\\.00.*Комиссия:\\s+1\\.01.*"));
	}
}
