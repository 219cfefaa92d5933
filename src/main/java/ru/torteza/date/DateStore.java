package ru.torteza.date;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Хранитель даты последнего выполнения задачи (например, запроса баланса USSD) в файле.
 */
public class DateStore {

	private static final Logger log = Logger.getLogger(DateStore.class);

	private final File file;
	private Date date;

	/**
	 * @param path файл хранителя; если его нет или он не читается, дата не задана
	 */
	public DateStore(String path) {
		this.file = new File(path);
		// An absent, empty or unreadable file, or one holding no Date, leaves the date null.
		if (file.isFile() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				Object obj = in.readObject();
				if (obj instanceof Date) {
					date = (Date) obj;
				}
			} catch (Exception ex) {
				log.error("Ошибка чтения даты из " + file, ex);
			}
		}
	}

	/** @return сохраненная дата или null */
	public synchronized Date getDate() {
		return date;
	}

	/**
	 * Запоминает текущее время и сохраняет его в файл.
	 */
	public synchronized void update() throws IOException {
		Date now = new Date();
		File parent = file.getAbsoluteFile().getParentFile();
		// mkdirs returns false for a directory that already exists, so it is called only when the
		// directory is missing.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Не могу создать папку " + parent);
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(now);
		}
		// Set only after the write succeeds, so a failed update throws and keeps the previous
		// date.
		date = now;
	}
}
