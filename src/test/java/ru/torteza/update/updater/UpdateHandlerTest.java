package ru.torteza.update.updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.torteza.TestHome;

/**
 * The update system as the kiosk runs it (the "Updater" thread of UpdateHandler reached through
 * UpdateSystem) with an update from a local folder, as the service menu's local update sends it.
 */
public class UpdateHandlerTest {

	private static Thread updater;

	@BeforeClass
	public static void startUpdater() {
		UpdateHandler uh = new UpdateHandler(null);
		updater = new Thread(uh, "Updater");
		// A daemon thread, so the updater cannot keep the JVM running after the tests.
		updater.setDaemon(true);
		updater.start();
		// update() reaches the handler only through UpdateSystem.
		UpdateSystem.setUpdateHandler(uh);
	}

	@AfterClass
	public static void stopUpdater() {
		updater.interrupt();
	}

	@Test
	public void updateIsDownloadedCheckedAndStaged() throws Exception {
		File root = Files.createTempDirectory(TestHome.get().toPath(), "update").toFile();
		File home = new File(root, "kiosk");
		write(new File(home, "same.txt"), "unchanged");
		write(new File(home, "lib/app.jar"), "old app");
		File store = new File(root, "store");
		write(new File(store, "same.txt"), "unchanged");
		write(new File(store, "lib/app.jar"), "new app");
		write(new File(store, "maintenance.rules"), "delete lib/old.jar\n");
		// The store lists all three files, but same.txt matches the home copy.
		list(store, "same.txt", "lib/app.jar", "maintenance.rules");

		assertEquals("onSuccess", update(store, home));
		File staged = new File(home, "update");
		assertEquals("new app", read(new File(staged, "lib/app.jar")));
		assertTrue(new File(staged, "maintenance.rules").isFile());
		assertTrue(new File(staged, "list.xml").isFile());
		// Only changed files are staged. list.xml is staged but list.crc is not, and the home copy
		// stays old until the update is applied.
		assertFalse("unchanged files are not fetched", new File(staged, "same.txt").exists());
		assertFalse(new File(staged, "list.crc").exists());
		assertTrue(new File(home, UpdateHandler.READY_FLAG).isFile());
		assertEquals("old app", read(new File(home, "lib/app.jar")));

		// the same store again: nothing new
		assertEquals("onSkip", update(store, home));
	}

	@Test
	public void brokenUpdatesAreRefused() throws Exception {
		File root = Files.createTempDirectory(TestHome.get().toPath(), "update").toFile();
		File home = new File(root, "kiosk");
		home.mkdirs();
		File store = new File(root, "store");
		write(new File(store, "lib/app.jar"), "new app");
		list(store, "lib/app.jar");
		assertEquals("onSuccess", update(store, home));
		File staged = new File(home, "update");
		byte[] stagedList = Files.readAllBytes(new File(staged, "list.xml").toPath());

		// a file that does not match its CRC
		write(new File(store, "lib/app.jar"), "newer app");
		// The list takes the CRC of "newer app". The file is then changed, so it no longer matches
		// its entry.
		list(store, "lib/app.jar");
		write(new File(store, "lib/app.jar"), "newer app, damaged");
		// A file failing its CRC is a local error, and the staged update from before is kept.
		assertEquals("onLocalError", update(store, home));
		assertEquals("the staged update is kept", "new app", read(new File(staged, "lib/app.jar")));
		assertArrayEquals(stagedList, Files.readAllBytes(new File(staged, "list.xml").toPath()));

		// a list that does not match its CRC
		write(new File(store, "list.xml"), "<list><file name=\"lib/app.jar\" crc=\"1\" size=\"1\"/></list>");
		// list.crc still holds the CRC of the previous list, so this list fails its check and
		// gives a global error.
		assertEquals("onGlobalError", update(store, home));

		// a list that names a file outside of the home
		write(new File(store, "evil.txt"), "evil");
		// ../evil.txt from the home resolves to root/evil.txt. A copy is put there so the named
		// file exists.
		Files.copy(new File(store, "evil.txt").toPath(), new File(root, "evil.txt").toPath());
		list(store, "../evil.txt");
		assertEquals("onGlobalError", update(store, home));
		assertEquals("new app", read(new File(staged, "lib/app.jar")));
	}

	/** Sends a local update request and waits for its outcome */
	private static String update(File store, File home) throws InterruptedException {
		Outcome o = new Outcome();
		UpdateRequest ur = new UpdateRequest(new FileUpdateStore(store), new AutoUpdateControl(1), home,
				new File(home, "update"), o);
		long end = System.currentTimeMillis() + 5000;
		// Retried every 20 ms for up to 5 s while addUpdateRequest returns false.
		while (!UpdateSystem.getUpdateHandler().addUpdateRequest(ur)) {
			assertTrue("request not taken", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Gives null when no outcome comes within 10 s, which fails the caller's assertEquals.
		return o.outcome.poll(10, TimeUnit.SECONDS);
	}

	/** Writes list.xml and list.crc of the store for the given files */
	private static void list(File store, String... names) throws Exception {
		StringBuilder sb = new StringBuilder("<list>\n");
		for (String n : names) {
			byte[] b = Files.readAllBytes(new File(store, n).toPath());
			// The CRC is written in decimal, as CRC32.getValue gives it (0 to 2^32 - 1).
			sb.append("<file name=\"").append(n).append("\" crc=\"").append(crc(b)).append("\" size=\"")
					.append(b.length).append("\"/>\n");
		}
		sb.append("</list>\n");
		write(new File(store, "list.xml"), sb.toString());
		// list.crc is the decimal CRC32 of the UTF-8 bytes of list.xml exactly as written.
		write(new File(store, "list.crc"), Long.toString(crc(sb.toString().getBytes(StandardCharsets.UTF_8))));
	}

	private static long crc(byte[] b) {
		CRC32 c = new CRC32();
		c.update(b);
		return c.getValue();
	}

	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * Records only final outcomes. Start, confirm and progress are ignored.
	 */
	private static class Outcome implements StateListener {
		final BlockingQueue<String> outcome = new LinkedBlockingQueue<String>();

		@Override
		public void onStart() {
		}

		@Override
		public void onSkip() {
			outcome.add("onSkip");
		}

		@Override
		public void onConfirm(UpdateSize updateSize) {
		}

		@Override
		public void onProgress(String fileName, int total, int progress) {
		}

		@Override
		public void onSuccess(UpdateMetric updateMetric) {
			outcome.add("onSuccess");
		}

		@Override
		public void onCancel() {
			outcome.add("onCancel");
		}

		@Override
		public void onLocalError(Exception ex, UpdateMetric updateMetric) {
			outcome.add("onLocalError");
		}

		@Override
		public void onGlobalError(Exception ex) {
			outcome.add("onGlobalError");
		}
	}
}
