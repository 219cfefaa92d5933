package ru.torteza.system.util;

import java.io.File;
import java.io.IOException;

/**
 * Проверка и создание файлов и папок.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Проверяет папку, создавая её вместе с родительскими, если её нет.
	 *
	 * @param path путь к папке
	 * @return папка, доступная для чтения и записи
	 * @throws FileUtilException если папку нельзя создать или она недоступна
	 */
	public static File checkDir(String path) throws FileUtilException {
		if (path == null) {
			throw new FileUtilException("Не задан путь к папке");
		}
		File dir = new File(path);
		// mkdirs() can return false when another process creates the folder at the same moment, so
		// isDirectory() is checked again before failing.
		if (!dir.exists() && !dir.mkdirs() && !dir.isDirectory()) {
			throw new FileUtilException("Не могу создать папку " + dir.getAbsolutePath());
		}
		// Reached when the path already exists, but as a plain file.
		if (!dir.isDirectory()) {
			throw new FileUtilException(dir.getAbsolutePath() + " не является папкой");
		}
		// A folder that exists but cannot be read or written is rejected here rather than on first
		// use.
		if (!dir.canRead() || !dir.canWrite()) {
			throw new FileUtilException("Нет доступа к папке " + dir.getAbsolutePath());
		}
		return dir;
	}

	/**
	 * Проверяет файл, создавая пустой файл и его папки, если его нет.
	 *
	 * @param path путь к файлу
	 * @return файл, доступный для чтения и записи
	 * @throws FileUtilException если файл нельзя создать или он недоступен
	 */
	public static File checkFile(String path) throws FileUtilException {
		if (path == null) {
			throw new FileUtilException("Не задан путь к файлу");
		}
		File file = new File(path);
		if (!file.exists()) {
			mkParentDirs(file);
			try {
				// A false result (the file appeared meanwhile) is ignored; the isFile() check
				// below decides.
				file.createNewFile();
			} catch (IOException ex) {
				throw new FileUtilException("Не могу создать файл " + file.getAbsolutePath(), ex);
			}
		}
		// Also catches an existing folder with the given name.
		if (!file.isFile()) {
			throw new FileUtilException(file.getAbsolutePath() + " не является файлом");
		}
		if (!file.canRead() || !file.canWrite()) {
			throw new FileUtilException("Нет доступа к файлу " + file.getAbsolutePath());
		}
		return file;
	}

	/**
	 * Создаёт родительские папки файла.
	 *
	 * @throws FileUtilException если папки нельзя создать
	 */
	public static void mkParentDirs(File file) throws FileUtilException {
		// The absolute form gives a bare name such as "a.txt" the working folder as parent instead
		// of null.
		File parent = file.getAbsoluteFile().getParentFile();
		// isDirectory() is checked again after a failed mkdirs() for the same race as in checkDir.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs() && !parent.isDirectory()) {
			throw new FileUtilException("Не могу создать папку " + parent.getAbsolutePath());
		}
	}
}
