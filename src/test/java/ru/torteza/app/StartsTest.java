package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The starts of ru.torteza.app.Main and UpdateMain, each in its own JVM with a fresh copy of the
 * sample home, as a person starts them.
 */
public class StartsTest {

	/**
	 * Every start in a test gets this same app.port, so the "shutdown" start and the running kiosk
	 * see one value.
	 */
	private static final String PORT = "7391";

	private File home;
	private final List<Process> processes = new ArrayList<Process>();

	@Before
	public void setUp() throws IOException {
		home = Files.createTempDirectory("kiosk-start").toFile();
		FileUtils.copyDirectory(new File("home"), home);
	}

	@After
	public void tearDown() throws IOException {
		for (Process p : processes) {
			// Ends any JVM a test left running before its home is deleted. Processes that have
			// already ended are unaffected.
			p.destroyForcibly();
		}
		FileUtils.deleteQuietly(home);
	}

	private Process start(String mainClass, String... args) throws IOException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Dapp.home=" + home.getAbsolutePath(), "-Dapp.port=" + PORT,
				"-cp", System.getProperty("java.class.path"), mainClass));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).directory(home).redirectErrorStream(true)
				.redirectOutput(new File(home, "out-" + processes.size() + ".txt")).start();
		processes.add(p);
		return p;
	}

	private String log() throws IOException {
		File f = new File(home, "log/terminal.log");
		// Empty until the application creates its log, so waitForLog keeps polling instead of
		// failing on a missing file.
		return f.exists() ? FileUtils.readFileToString(f, StandardCharsets.UTF_8) : "";
	}

	private String tail() throws IOException {
		String log = log();
		File out = new File(home, "out-0.txt");
		String text = log + (out.exists() ? FileUtils.readFileToString(out, StandardCharsets.UTF_8) : "");
		// Keeps only the last 3000 characters to bound the assertion message. Shorter text is kept
		// whole.
		return text.substring(Math.max(0, text.length() - 3000));
	}

	/**
	 * Polls every 200 ms. Returns false if the text has not appeared within millis.
	 */
	private boolean waitForLog(String text, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (log().contains(text)) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}

	@Test
	public void kioskShowsMainMenuAndShutdownStopsIt() throws Exception {
		// the preloading runs a task on the task executor, whose threads the stop ends too
		KioskSession.replace(new File(home, "defaults.properties"), "preloading.enable=false", "preloading.enable=true");
		Process kiosk = start("ru.torteza.app.Main");
		assertTrue("the main menu opens: " + tail(), waitForLog("Open module: entry", 60000));
		// With &&, the wait for preloading runs only after the start success is already in the
		// log.
		assertTrue(log().contains("Запуск выполнен успешно") && waitForLog("Запускаю предзагрузку", 30000));

		Process stop = start("ru.torteza.app.Main", "shutdown");
		// The shutdown start must end on its own before the kiosk is expected to end.
		assertTrue(stop.waitFor(30, TimeUnit.SECONDS));
		assertTrue("the running kiosk stops", kiosk.waitFor(60, TimeUnit.SECONDS));
		assertTrue(log().contains("Останов приложения"));
	}

	@Test
	public void scanListsStandInDevices() throws Exception {
		Process scan = start("ru.torteza.app.Main", "scan");
		assertTrue(scan.waitFor(60, TimeUnit.SECONDS));
		String log = log();
		assertTrue(log, log.contains("Порт: /dev/ttyS0, тип: SerialPort"));
		assertTrue(log.contains("Тип устройства  : ValidatorStub"));
		assertTrue(log.contains("Тип устройства  : HopperStub"));
		assertFalse(log.contains("Устройств не обнаружено"));
	}

	@Test
	public void unknownArgumentPrintsUsage() throws Exception {
		Process p = start("ru.torteza.app.Main", "configure-me");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertTrue(log().contains("Неверный формат запуска приложения"));
	}

	@Test
	public void updateMainAppliesUpdateFolder() throws Exception {
		File update = new File(home, "update");
		FileUtils.writeStringToFile(new File(update, "lib/new.txt"), "new", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(update, "list.xml"), "<list><file name=\"lib/new.txt\"/></list>",
				StandardCharsets.UTF_8);
		// The rule removes old.txt from the home, checked below.
		FileUtils.writeStringToFile(new File(update, "maintenance.rules"), "delete old.txt\n", StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(new File(home, "old.txt"), "old", StandardCharsets.UTF_8);

		Process p = start("ru.torteza.app.UpdateMain");
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
		assertEquals("new", FileUtils.readFileToString(new File(home, "lib/new.txt"), StandardCharsets.UTF_8));
		assertFalse("maintenance rule applied", new File(home, "old.txt").exists());
		// The applied files leave the update folder, but list.xml stays.
		assertTrue("list.xml kept in the update folder", new File(update, "list.xml").exists());
		assertFalse(new File(update, "lib").exists());
	}
}
