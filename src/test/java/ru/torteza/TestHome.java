package ru.torteza;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * The sample home of the repository, copied once per test run to a temporary folder that the
 * system property {@code app.home} then names (the program's singletons read it once).
 */
public final class TestHome {

	private static File home;

	private TestHome() {
	}

	/**
	 * synchronized so that concurrent first calls copy the home only once.
	 */
	public static synchronized File get() {
		if (home == null) {
			try {
				home = Files.createTempDirectory("kiosk-home").toFile();
				// "home" is relative to the working directory, so tests must run from the
				// repository root.
				FileUtils.copyDirectory(new File("home"), home);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			// Set after the copy, so whatever reads app.home sees a complete home.
			System.setProperty("app.home", home.getAbsolutePath());
		}
		return home;
	}

	/** A file of the test home */
	public static File file(String path) {
		return new File(get(), path);
	}
}
