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
import java.util.Collections;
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
 * More services of the sample menu through the Swing kiosk ({@link KioskDriver} in its own JVM, fresh
 * copy of the sample home, the stand-in processing server on a free port): the advanced scenario of
 * service 104 with its request to the server, coins loaded into the hopper (service 111) and paid out
 * as change, the keeper's login and templates (service 120), and the X and Z reports of a fiscal
 * register in the service menu.
 */
public class KioskMoreServicesTest {

	private File home;
	private HttpServer server;
	private Process kiosk;
	private Writer commands;
	private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

	@Before
	public void setUp() throws Exception {
		home = Files.createTempDirectory("kiosk-more").toFile();
		FileUtils.copyDirectory(new File("home"), home);
		server = ProcessingServerStub.start(0, new File(home, "server"));
		replace("configuration.xml", "\"http-port\" value=\"8090\"", "\"http-port\" value=\"" + server.getAddress().getPort() + "\"");
	}

	private void replace(String file, String from, String to) throws IOException {
		File f = new File(home, file);
		String text = FileUtils.readFileToString(f, StandardCharsets.UTF_8);
		assertTrue(file + " holds " + from, text.contains(from));
		FileUtils.writeStringToFile(f, text.replace(from, to), StandardCharsets.UTF_8);
	}

	private void startKiosk() throws Exception {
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
		until("click Услуги", "ok", 5000);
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
		return text.substring(Math.max(0, text.length() - 6000));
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

	@Test(timeout = 90000)
	public void advancedScenarioAsksServerThenTakesCash() throws Exception {
		startKiosk();
		until("click Интернет", "ok", 5000);
		until("texts", "Номер договора", 5000);
		until("type 12345678", "ok", 5000);
		// the server cannot answer yet: the scenario's error screen, back to the input
		until("click Проверить", "ok", 5000);
		until("texts", "Договор не найден", 10000);
		until("click Назад", "ok", 5000);
		FileUtils.writeStringToFile(new File(home, "server/requests/104-check.json"),
				"{\"serverError\":0,\"serviceError\":0,\"data\":{\"elements\":[{\"key\":\"fio\",\"keyTitle\":\"Абонент\",\"value\":\"Иванов И.И.\",\"valueTitle\":\"Иванов И.И.\"}]}}",
				StandardCharsets.UTF_8);
		until("texts", "Номер договора", 5000);
		until("click Проверить", "ok", 5000);
		until("texts", "Иванов И.И.", 10000);
		until("click Печать справки", "ok", 5000);
		File info = await(new File(home, "printed"), "", "СПРАВКА ПО ДОГОВОРУ", 10000);
		assertNotNull("the contract information is printed: " + logTail(), info);
		String text = FileUtils.readFileToString(info, StandardCharsets.UTF_8);
		assertTrue(text, text.contains("Номер договора: 12345678\nАбонент: Иванов И.И.\n"));
		until("click Оплатить", "ok", 5000);
		until("texts", "Внесите деньги", 5000);
		until("control validator note 100", "ok", 5000);
		until("texts", "Внесено: 100.00", 5000);
		until("click Далее", "ok", 5000);
		until("texts", "принят", 10000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);

		File receipt = await(new File(home, "printed"), "", "КВИТАНЦИЯ", 10000);
		assertNotNull("a receipt is printed", receipt);
		text = FileUtils.readFileToString(receipt, StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s).*Интернет\nНомер договора: 12345678\nАбонент: Иванов И.И.\nВнесено:\\s+100\\.00.*"));
		File payments = await(new File(home, "server"), "payments.jsonl", "104", 30000);
		assertNotNull("the payment reaches the server: " + logTail(), payments);
		JSONObject op = new JSONObject(FileUtils.readLines(payments, StandardCharsets.UTF_8).get(0));
		assertEquals(104, op.getJSONObject("service").getInt("id"));
		assertEquals("12345678", op.getJSONObject("form").getString("id1"));
		assertEquals("Иванов И.И.", op.getJSONObject("form").getString("fio"));
		assertEquals(100, op.getJSONObject("sumResult").getInt("cash"));
	}

	@Test(timeout = 90000)
	public void coinsLoadedIntoHopperGoOutAsChange() throws Exception {
		// service 101 takes at most 49.50 and gives its change in cash (change type 4)
		String item = "code=\"101\" providerType=\"UniversalProvider\" processingType=\"Offline\" verifyType=\"None\" minComm=\"0.0\" minSum=\"1.0\""
				+ " maxSum=\"15000.0\" maxInputSum=\"15000.0\" currencyCode=\"RUB\" paperRequire=\"1\" printCheckDialog=\"false\" changeType=\"1\"";
		replace("references/menu.xml", item, item.replace("maxSum=\"15000.0\"", "maxSum=\"49.5\"").replace("changeType=\"1\"", "changeType=\"4\""));
		startKiosk();
		until("click Хоппер монет", "ok", 5000);
		until("texts", "Загрузка монет в хоппер", 5000);
		until("field 3 20", "ok", 5000);
		until("click Загрузить", "ok", 5000);
		until("click Ок", "ok", 5000);
		until("texts", "[Услуги]", 10000);

		until("click Услуги", "ok", 5000);
		until("click Коммунальные услуги", "ok", 5000);
		until("type 1234567890", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("control validator note 100", "ok", 5000);
		until("texts", "Внесено: 100.00", 5000);
		until("click Оплатить", "ok", 5000);
		until("texts", "принят", 10000);
		until("click Ок", "ok", 5000);
		// 100.00 in, 49.50 + 0.50 commission paid: 50.00 of change in 5-rouble coins loaded above
		File out = await(home, "hopper-out", "5.00", 10000);
		assertNotNull("coins are paid out: " + logTail(), out);
		assertEquals(Collections.nCopies(10, "top 5.00"), FileUtils.readLines(out, StandardCharsets.UTF_8));
		String receipt = FileUtils.readFileToString(await(new File(home, "printed"), "", "КВИТАНЦИЯ", 10000), StandardCharsets.UTF_8);
		assertTrue(receipt, receipt.matches("(?s).*Внесено:\\s+100\\.00\nК зачислению: 49\\.50\nКомиссия:\\s+0\\.50\n.*"));
	}

	@Test(timeout = 90000)
	public void keeperLogsInAndShowsTemplates() throws Exception {
		File answer = new File(home, "server/requests/120-login.json");
		FileUtils.writeStringToFile(answer, "{\"serverError\":0,\"serviceError\":1,\"data\":null}", StandardCharsets.UTF_8);
		startKiosk();
		until("click Кошелёк", "ok", 5000);
		until("texts", "Использовать сохранённый шаблон?", 5000);
		until("click Ок", "ok", 5000);
		until("texts", "Логин", 5000);
		until("type user", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("type secret", "ok", 5000);
		// the keeper refuses the login: the kiosk says so, Cancel keeps the password screen
		until("click Войти", "ok", 5000);
		until("texts", "Неверный логин или пароль", 10000);
		until("click Отмена", "ok", 5000);
		FileUtils.writeStringToFile(answer, "{\"serverError\":0,\"serviceError\":0,\"data\":{\"elements\":[],\"nestedData\":{\"id\":\"templates\",\"data\":["
				+ "{\"elements\":[{\"key\":\"template-id\",\"value\":\"7\"},{\"key\":\"id1\",\"value\":\"1234567890\"}]}]}}}",
				StandardCharsets.UTF_8);
		until("texts", "[Забыли пароль?]", 5000);
		until("click Войти", "ok", 5000);
		until("texts", "Номер шаблона", 10000);
		JSONObject request = new JSONObject(FileUtils.readLines(new File(home, "server/received/requestData.jsonl"),
				StandardCharsets.UTF_8).get(1)).getJSONArray("args").getJSONObject(0);
		assertEquals(120, request.getInt("idService"));
		assertEquals("login", request.getString("function"));
		assertEquals("user", request.getJSONObject("paramsIe").getJSONObject("keeper.login").getString("value"));
		assertEquals("secret", request.getJSONObject("paramsIe").getJSONObject("keeper.password").getString("value"));
		// a template without a service of its own leads back to the menu
		until("type 7", "ok", 5000);
		until("click Оплатить", "ok", 5000);
		until("texts", "[Кошелёк]", 10000);
	}

	@Test(timeout = 90000)
	public void fiscalRegisterPrintsXReportAndClosesShift() throws Exception {
		replace("configuration.xml", "<print-system type=\"PosPrinter\">\n\t\t<pos-printer driver=\"PosPrinterStub\"",
				"<print-system type=\"FiscalPrinter\">\n\t\t<fiscal-printer driver=\"FiscalPrinterStub\"");
		startKiosk();
		// a sale through the register
		until("click Коммунальные услуги", "ok", 5000);
		until("type 1234567890", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("control validator note 100", "ok", 5000);
		until("texts", "Внесено: 100.00", 5000);
		until("click Оплатить", "ok", 5000);
		until("click Ок", "ok", 10000);
		until("texts", "[Услуги]", 10000);

		until("click Услуги", "ok", 5000);
		until("click Сервисное меню", "ok", 5000);
		until("field 1 admin", "ok", 5000);
		until("field 2 admin", "ok", 5000);
		until("click Далее", "ok", 5000);
		until("tab ККМ", "ok", 5000);
		until("click X-отчёт", "ok", 5000);
		until("texts", "X-отчет напечатан", 5000);
		until("click Ок", "ok", 5000);
		File x = await(new File(home, "printed"), "x-report", "X-ОТЧЕТ", 10000);
		assertNotNull("the X report is printed: " + logTail(), x);
		String text = FileUtils.readFileToString(x, StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s)X-ОТЧЕТ\nСМЕНА\\s+1\nЧЕКОВ\\s+1\nПРОДАЖИ\\s+100\\.00\n.*"));

		until("click Z-отчёт (закрытие смены)", "ok", 5000);
		until("texts", "Смена закрыта, Z-отчет 1", 5000);
		until("click Ок", "ok", 5000);
		assertNotNull("the Z report is printed", await(new File(home, "printed"), "z-report", "Z-ОТЧЕТ 1", 10000));
		// the next shift starts empty
		FileUtils.deleteQuietly(x);
		until("click X-отчёт", "ok", 5000);
		text = FileUtils.readFileToString(await(new File(home, "printed"), "x-report", "X-ОТЧЕТ", 10000), StandardCharsets.UTF_8);
		assertTrue(text, text.matches("(?s)X-ОТЧЕТ\nСМЕНА\\s+2\nЧЕКОВ\\s+0\nПРОДАЖИ\\s+0\\.00\n.*"));
	}
}
