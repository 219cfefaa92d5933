package ru.torteza.system.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Пути домашней папки программы. Домашняя папка задаётся системным свойством {@code app.home},
 * без него - рабочая папка.
 */
public class PathUtils {

	public static final String APP_HOME = "app.home";

	/** Папки домашней папки, файлы которых входят в список файлов программы. */
	private static final String[] PROGRAM_DIRS = {"lib", "bin"};

	private PathUtils() {
	}

	/**
	 * @return домашняя папка программы без завершающего разделителя
	 */
	public static String getAppHome() {
		String home = System.getProperty(APP_HOME);
		if (home == null || home.trim().isEmpty()) {
			home = System.getProperty("user.dir");
		}
		home = home.trim();
		// Length above 1 keeps a root "/" intact; "/opt/app//" becomes "/opt/app".
		while (home.length() > 1 && (home.endsWith("/") || home.endsWith("\\"))) {
			home = home.substring(0, home.length() - 1);
		}
		return home;
	}

	/**
	 * @param path путь относительно домашней папки (с начальным разделителем или без него)
	 * @return полный путь
	 */
	public static String getPath(String path) {
		if (path == null || path.isEmpty()) {
			return getAppHome();
		}
		// A leading separator is kept: "/lib" gives home + "/lib", "lib" gives home + separator +
		// "lib", empty gives home.
		if (path.startsWith("/") || path.startsWith("\\")) {
			return getAppHome() + path;
		}
		return getAppHome() + File.separator + path;
	}

	/**
	 * @param path путь относительно домашней папки
	 * @return файл в домашней папке
	 */
	public static File getFilePath(String path) {
		return new File(getPath(path));
	}

	/**
	 * Файлы программы: файлы самой домашней папки и папок lib и bin (для сведений о терминале,
	 * которые отправляются на сервер).
	 */
	public static List<File> getFiles() {
		List<File> files = new ArrayList<>();
		// Order is the home folder's own files, then lib, then bin; subfolders are not descended
		// into.
		addFiles(files, new File(getAppHome()));
		for (String dir : PROGRAM_DIRS) {
			addFiles(files, new File(getAppHome(), dir));
		}
		return files;
	}

	private static void addFiles(List<File> files, File dir) {
		File[] list = dir.listFiles();
		// null when the folder is missing or cannot be listed; it is skipped without error.
		if (list == null) {
			return;
		}
		// listFiles() order is unspecified; sorting by path makes the list the same on every call.
		java.util.Arrays.sort(list);
		for (File f : list) {
			if (f.isFile()) {
				files.add(f);
			}
		}
	}
}
