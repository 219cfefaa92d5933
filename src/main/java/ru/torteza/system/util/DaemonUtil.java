package ru.torteza.system.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.log4j.Logger;

/**
 * Служебные файлы программы в домашней папке: флаги причины выхода (пустые файлы с именем
 * флага, например {@code _flag_neterror}), которые читает следующий запуск, сохранённые
 * объекты (папка data, файлы {@code <имя>.obj}) и номер сборки обновления (файл {@code build}).
 */
public class DaemonUtil {

	private static final Logger log = Logger.getLogger(DaemonUtil.class);

	public static final String BUILD_FILE = "build";

	/**
	 * Cached after the first read. Changes to the file are not seen until the process restarts.
	 */
	private static String updateBuild;

	private DaemonUtil() {
	}

	private static File flagFile(String flag) {
		return new File(PathUtils.getAppHome(), flag);
	}

	private static File objectFile(String name) {
		return new File(PathUtils.getAppHome() + File.separator + "data", name + ".obj");
	}

	/**
	 * Создаёт флаг причины выхода.
	 *
	 * @return true, если флаг создан или уже был
	 */
	public static boolean createExitFlag(String flag) {
		File f = flagFile(flag);
		try {
			// createNewFile returns false when the file already exists; the exists check turns
			// that case into success.
			return f.createNewFile() || f.exists();
		} catch (IOException ex) {
			log.error("Не могу создать флаг " + f + ": " + ex.getMessage());
			return false;
		}
	}

	/**
	 * Проверяет флаг причины выхода и удаляет его.
	 *
	 * @return true, если флаг был
	 */
	public static boolean checkAndDeleteExitFlag(String flag) {
		File f = flagFile(flag);
		if (!f.exists()) {
			return false;
		}
		// A failed delete is only logged and the result is still true. The flag stays on disk and
		// is seen again on the next check.
		if (!f.delete()) {
			log.error("Не могу удалить флаг " + f);
		}
		return true;
	}

	/**
	 * Сохраняет объект в файл data/&lt;name&gt;.obj.
	 */
	public static void saveObject(Object object, String name) throws IOException {
		File f = objectFile(name);
		File dir = f.getParentFile();
		// Unlike the flag files, a missing data folder is created here, and failure to create it
		// is thrown.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Не могу создать папку " + dir);
		}
		// FileOutputStream truncates, so any earlier object under this name is replaced.
		try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f))) {
			oos.writeObject(object);
		}
	}

	/**
	 * Читает объект, сохранённый {@link #saveObject(Object, String)}.
	 *
	 * @param delete удалить файл после чтения
	 * @return объект или null, если его нет или его нельзя прочитать
	 */
	public static Object readObject(String name, boolean delete) {
		File f = objectFile(name);
		if (!f.isFile()) {
			return null;
		}
		Object obj = null;
		try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f))) {
			// A read error gives null. With delete set, an unreadable file is still deleted.
			obj = ois.readObject();
		} catch (Exception ex) {
			log.error("Не могу прочитать объект " + f + ": " + ex.getMessage());
		}
		if (delete && !f.delete()) {
			log.error("Не могу удалить файл " + f);
		}
		return obj;
	}

	/**
	 * @return номер сборки установленного обновления (первая строка файла build домашней
	 * папки) или "0", если файла нет; читается один раз
	 */
	public static synchronized String getUpdateBuild() {
		if (updateBuild == null) {
			String build = "0";
			File f = new File(PathUtils.getAppHome(), BUILD_FILE);
			if (f.isFile()) {
				try {
					// Trims first, then keeps the first line. Example: "1234\r\n5678" gives
					// "1234". An empty file keeps "0".
					String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
					int nl = s.indexOf('\n');
					if (nl >= 0) {
						s = s.substring(0, nl).trim();
					}
					if (!s.isEmpty()) {
						build = s;
					}
				} catch (IOException ex) {
					log.error("Не могу прочитать номер сборки: " + ex.getMessage());
				}
			}
			// Cached even when the fallback "0" came from a read error, so the read is not
			// retried.
			updateBuild = build;
			log.info("Сборка обновления: " + updateBuild);
		}
		return updateBuild;
	}
}
