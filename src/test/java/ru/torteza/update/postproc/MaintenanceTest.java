package ru.torteza.update.postproc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

import ru.torteza.TestHome;

/**
 * What runs after an update is copied over the kiosk: the maintenance rules it brought (as
 * UpdateMain serves them from the update folder) and the archives it left in the home (unpacked at
 * the next start).
 */
public class MaintenanceTest {

	@Test
	public void rulesOfTheUpdateAreApplied() throws Exception {
		File root = Files.createTempDirectory(TestHome.get().toPath(), "maintenance").toFile();
		File home = new File(root, "kiosk");
		File update = new File(home, "update");
		write(new File(home, "lib/old.jar"), "old");
		write(new File(home, "skin/old/a.png"), "a");
		write(new File(home, "lib/app.jar"), "app");
		write(new File(root, "outside.txt"), "not the kiosk's");
		File rules = new File(update, Maintenance.RULES);
		// The file holds a comment line, a blank line and a rule for a file that never existed.
		// serve still returns true.
		write(rules, "# obsolete files\n\ndelete lib/old.jar\ndelete skin/old\ndelete lib/never-was.jar\n");

		assertTrue(new Maintenance().serve(home, update));
		assertFalse(new File(home, "lib/old.jar").exists());
		assertFalse(new File(home, "skin/old").exists());
		assertTrue(new File(home, "lib/app.jar").exists());
		assertFalse("rules are served once", rules.exists());
		// Once served, the rules file is gone, and serving with no rules returns true.
		assertTrue("no rules: nothing to do", new Maintenance().serve(home, update));

		// a rule outside of the home and an unknown rule are refused; the rules stay
		write(rules, "delete ../outside.txt\ndelete .\nmove lib/app.jar\n");
		// The whole file is refused: outside.txt and app.jar stay, and so does the rules file.
		assertFalse(new Maintenance().serve(home, update));
		assertTrue(new File(root, "outside.txt").exists());
		assertTrue(new File(home, "lib/app.jar").exists());
		assertTrue(rules.exists());
	}

	@Test
	public void archivesInTheHomeAreUnpacked() throws Exception {
		File home = Files.createTempDirectory(TestHome.get().toPath(), "decompress").toFile();
		File good = new File(home, "skin.zip");
		zip(good, "skin/new/b.png", "b");
		File evil = new File(home, "evil.zip");
		// An entry named ../evil.txt would land beside the home.
		zip(evil, "../evil.txt", "evil");

		Decompressor.process(home);
		assertEquals("b", new String(Files.readAllBytes(new File(home, "skin/new/b.png").toPath()), StandardCharsets.UTF_8));
		// An archive is deleted once it is unpacked.
		assertFalse(good.exists());
		assertFalse(new File(home.getParentFile(), "evil.txt").exists());
		assertTrue("a refused archive stays", evil.exists());
	}

	private static void zip(File f, String name, String text) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
			z.putNextEntry(new ZipEntry(name));
			z.write(text.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
	}

	private static void write(File f, String text) throws Exception {
		// Creates missing parent folders, e.g. lib and skin/old under the home.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
