package ru.torteza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import ru.torteza.TestHome;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.JsonCodec;

/**
 * The jobs the processing server drives in a running Swing kiosk ({@link KioskDriver} in its own JVM, a fresh
 * copy of the sample home, the stand-in server answering from its data folder): a new reference version reaches
 * the menu, server commands run and are confirmed, a software update is downloaded, checked, staged and applied
 * by UpdateMain. The queue agent's first pass comes 15 s and the update checker's 60 s after the start (both
 * fixed in the code).
 */
public class KioskServerJobsTest {

	private final KioskSession session = new KioskSession();
	private File home;
	private File data;
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Each test prepares the server data before it starts the kiosk, so the first passes
		// already see it.
		home = session.copyHome("kiosk-jobs");
		data = new File(home, "server");
		server = session.startServer();
	}

	@After
	public void tearDown() throws Exception {
		session.close();
	}

	/**
	 * The same java as the running test JVM.
	 */
	private static String java() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	/**
	 * Fails with the kiosk log tail if the file has not appeared in time.
	 */
	private void await(File file, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!file.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		assertTrue(file + " appears\n" + session.logTail(), file.exists());
	}

	private static void write(File f, String text) throws IOException {
		FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
	}

	private static long crc(byte[] bytes) {
		CRC32 crc = new CRC32();
		crc.update(bytes);
		return crc.getValue();
	}

	@Test(timeout = 90000)
	public void newReferenceVersionReachesTheMenu() throws Exception {
		// the server's menu: the sample menu as the connector sends it, with one more service in the first group
		// (code 101: it takes the input form of service 101)
		TestHome.get();
		JSONObject menu = (JSONObject) JsonCodec.encode(ReferenceManager.getInstance().getMenu());
		JSONArray items = menu.getJSONArray("types").getJSONObject(0).getJSONArray("menuItems");
		// The copy through toString is a separate object, so the changes below leave the original
		// first item as it was.
		JSONObject item = new JSONObject(items.getJSONObject(0).toString()).put("idMenuItem", 99).put("sortOrder", 99);
		item.getJSONObject("service").put("id", 109).put("name", "Новая услуга").put("printName", "Новая услуга");
		items.put(item);
		write(new File(data, "references/menu.json"), menu.toString());
		// Version 5 is what the loop below waits for in version.xml.
		write(new File(data, "references/version"), "5");

		session.startKiosk();
		session.until("texts", "[Услуги]", 40000);
		// the first pass of the queue agent takes the references; the menu shows them when the kiosk comes back to it
		File stored = new File(home, "references/version.xml");
		long end = System.currentTimeMillis() + 40000;
		// 40 s covers the agent's first pass at 15 s.
		while (!FileUtils.readFileToString(stored, StandardCharsets.UTF_8).contains(">5<") && System.currentTimeMillis() < end) {
			Thread.sleep(300);
		}
		assertTrue(FileUtils.readFileToString(stored, StandardCharsets.UTF_8) + session.logTail(),
				FileUtils.readFileToString(stored, StandardCharsets.UTF_8).contains(">5<"));
		assertTrue(FileUtils.readFileToString(new File(home, "references/menu.xml"), StandardCharsets.UTF_8).contains("Новая услуга"));
		session.until("click Услуги", "ok", 5000);
		session.until("click Коммунальные услуги", "ok", 5000);
		session.until("texts", "Лицевой счёт", 5000);
		// Leaving and coming back rebuilds the menu from the new references.
		session.until("click Выход", "ok", 5000);
		session.until("click Услуги", "ok", 10000);
		session.until("click Новая услуга", "ok", 5000);
		session.until("texts", "Лицевой счёт", 5000);
	}

	@Test(timeout = 90000)
	public void serverCommandsRunOnceAndAreConfirmed() throws Exception {
		File made = new File(home, "made-by-command");
		// Command 7 should be confirmed Ok and leave the directory behind. Command 8 has an
		// unknown type and should be confirmed Error.
		write(new File(data, "commands.json"), new JSONArray()
				.put(new JSONObject().put("id", 7).put("type", "exec").put("params", "mkdir " + made.getAbsolutePath()))
				.put(new JSONObject().put("id", 8).put("type", "no-such-command")).toString());

		session.startKiosk();
		File confirms = new File(data, "received/commandConfirm.jsonl");
		await(confirms, 60000);
		assertTrue(made.isDirectory());
		JSONObject results = new JSONObject();
		for (String line : FileUtils.readLines(confirms, StandardCharsets.UTF_8)) {
			JSONArray a = new JSONObject(line).getJSONArray("args").getJSONArray(0);
			for (int i = 0; i < a.length(); i++) {
				// Ids are collected across all confirm lines, so a second confirmation of any
				// command fails.
				assertFalse("each command is confirmed once: " + line, results.has(a.getJSONObject(i).get("id").toString()));
				results.put(a.getJSONObject(i).get("id").toString(), a.getJSONObject(i).getString("type"));
			}
		}
		assertEquals("Ok", results.optString("7"));
		assertEquals("Error", results.optString("8"));
	}

	@Test(timeout = 150000)
	public void softwareUpdateIsStagedAndApplied() throws Exception {
		// updates allowed (remote status bit 2); the update store lies in the server's www/update/v5/linux/
		write(new File(data, "status"), "2");
		write(new File(data, "references/updateOptions.json"), new JSONObject()
				.put("updateUrl", "http://localhost:" + server.getAddress().getPort() + "/www/update").toString());
		File store = new File(data, "www/update/v5/linux");
		byte[] note = "release 2\n".getBytes(StandardCharsets.UTF_8);
		byte[] rules = "delete obsolete.txt\n".getBytes(StandardCharsets.UTF_8);
		FileUtils.writeByteArrayToFile(new File(store, "resources/release.txt"), note);
		FileUtils.writeByteArrayToFile(new File(store, "maintenance.rules"), rules);
		// The list gives each file's CRC32 and byte size, and list.crc holds the CRC32 of the list
		// itself. The same bytes are written to disk and checksummed, so they always match.
		byte[] list = ("<list>\n<file name=\"resources/release.txt\" crc=\"" + crc(note) + "\" size=\"" + note.length + "\"/>\n"
				+ "<file name=\"maintenance.rules\" crc=\"" + crc(rules) + "\" size=\"" + rules.length + "\"/>\n</list>\n")
				.getBytes(StandardCharsets.UTF_8);
		FileUtils.writeByteArrayToFile(new File(store, "list.xml"), list);
		write(new File(store, "list.crc"), String.valueOf(crc(list)));
		// The maintenance rule deletes this file when the update is applied.
		write(new File(home, "obsolete.txt"), "old");

		session.startKiosk();
		// 120 s covers the update checker's first pass at 60 s, plus the download.
		await(new File(home, "updated.ready"), 120000);
		assertEquals("release 2\n", FileUtils.readFileToString(new File(home, "update/resources/release.txt"), StandardCharsets.UTF_8));
		assertTrue(new File(home, "update/list.xml").isFile());
		assertFalse("the home is not touched before UpdateMain", new File(home, "resources/release.txt").exists());
		// After staging, the kiosk JVM exits so the update can run.
		assertTrue("the kiosk restarts for the update", session.process().waitFor(30, TimeUnit.SECONDS));

		// UpdateMain runs in its own JVM, on the test classpath, with the home as its working
		// directory.
		Process update = new ProcessBuilder(java(), "-Dapp.home=" + home.getAbsolutePath(), "-cp",
				System.getProperty("java.class.path"), UpdateMain.class.getName()).directory(home)
				.redirectErrorStream(true).redirectOutput(new File(home, "update-out.txt")).start();
		assertTrue(update.waitFor(30, TimeUnit.SECONDS));
		assertEquals(0, update.exitValue());
		assertEquals("release 2\n", FileUtils.readFileToString(new File(home, "resources/release.txt"), StandardCharsets.UTF_8));
		// After the apply, the ready flag is gone and the rule has deleted obsolete.txt. The
		// staged copy stays in place.
		assertFalse(new File(home, "updated.ready").exists());
		assertFalse(new File(home, "obsolete.txt").exists());
		assertTrue(new File(home, "update/list.xml").isFile());
	}
}
