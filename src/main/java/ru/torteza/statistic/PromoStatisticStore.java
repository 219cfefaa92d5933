package ru.torteza.statistic;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.Logger;

/**
 * Хранилище итогов дня для промо-акций в файле. Первый вызов getInstance задаёт файл, следующие
 * (с любым аргументом, обычно null) возвращают то же хранилище.
 */
public class PromoStatisticStore {

	private static final Logger log = Logger.getLogger(PromoStatisticStore.class);

	/**
	 * One store per process. The first successful getInstance call fixes the file.
	 */
	private static PromoStatisticStore instance;

	private final File file;
	private PromoStatistic promoStatistic;

	private PromoStatisticStore(String fileName) {
		this.file = new File(fileName);
		// A missing or unreadable file leaves promoStatistic null. Read errors are logged, not
		// thrown.
		if (file.canRead()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				promoStatistic = (PromoStatistic) in.readObject();
			} catch (Exception ex) {
				log.error("Не могу прочитать статистику промо-акций из " + file, ex);
			}
		}
	}

	/**
	 * @throws IllegalStateException если хранилище ещё не создано и файл не задан
	 */
	public static synchronized PromoStatisticStore getInstance(String fileName) {
		// Once created, the fileName argument is ignored.
		if (instance == null) {
			if (fileName == null) {
				throw new IllegalStateException("PromoStatisticStore не создан");
			}
			instance = new PromoStatisticStore(fileName);
		}
		return instance;
	}

	public synchronized PromoStatistic getPromoStatistic() {
		return promoStatistic;
	}

	/**
	 * Запоминает итоги и сохраняет их в файл; ошибка записи пишется в лог.
	 */
	public synchronized void setPromoStatistic(PromoStatistic promoStatistic) {
		// Keeps the caller's object itself. Later changes to that object reach the file only on
		// the next set.
		this.promoStatistic = promoStatistic;
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.isDirectory()) {
			// A mkdirs failure is not checked here. The write below then fails and is logged.
			parent.mkdirs();
		}
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(promoStatistic);
		} catch (Exception ex) {
			log.error("Не могу сохранить статистику промо-акций в " + file, ex);
		}
	}
}
