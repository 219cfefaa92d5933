package ru.torteza.system.util;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import ru.torteza.TestHome;

public class PathUtilsTest {

	/** The home comes from app.home without a trailing separator; paths are taken relative to it */
	@Test
	public void pathsAreRelativeToTheHome() {
		String home = TestHome.get().getAbsolutePath();
		try {
			// Trailing separators are cut, even doubled ones: /opt/kiosk// gives /opt/kiosk.
			System.setProperty(PathUtils.APP_HOME, "/opt/kiosk//");
			assertEquals("/opt/kiosk", PathUtils.getAppHome());
			assertEquals("/opt/kiosk/log/a.log", PathUtils.getPath("/log/a.log"));
			assertEquals("/opt/kiosk" + File.separator + "list.xml", PathUtils.getPath("list.xml"));
			assertEquals("/opt/kiosk", PathUtils.getPath(""));
			assertEquals(new File("/opt/kiosk/data/pos/"), PathUtils.getFilePath("/data/pos/"));
			System.setProperty(PathUtils.APP_HOME, " ");
			// A blank home falls back on the working folder.
			assertEquals(System.getProperty("user.dir"), PathUtils.getAppHome());
		} finally {
			// Restores the home for the other tests in the same JVM.
			System.setProperty(PathUtils.APP_HOME, home);
		}
	}
}
