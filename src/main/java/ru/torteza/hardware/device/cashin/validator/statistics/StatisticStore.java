package ru.torteza.hardware.device.cashin.validator.statistics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;

/**
 * Хранилище статистики приёма купюр за текущий период; сохраняется в файл после каждого события,
 * поэтому переживает перезапуск.
 */
public class StatisticStore {

	private static final Logger log = Logger.getLogger(StatisticStore.class);

	private final File file;
	private final DeviceClass deviceClass;
	private Statistics current;

	public StatisticStore(String fileName, DeviceClass deviceClass) {
		this.file = new File(fileName);
		this.deviceClass = deviceClass;
		// A missing or unreadable file is not fatal: a new period is started from now.
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				current = (Statistics) in.readObject();
			} catch (Exception ex) {
				log.error("Не удалось прочитать статистику " + file, ex);
			}
		}
		if (current == null) {
			current = new Statistics(deviceClass, new Date());
		}
	}

	/**
	 * Writes the whole file after every event; synchronized so that only one thread saves at a
	 * time.
	 */
	public synchronized void addEvent(Event event) {
		if (event != null) {
			current.add(event);
			save();
		}
	}

	/** @return начало текущего периода */
	public synchronized Date getFrom() {
		return current.getFrom();
	}

	/** @return статистика текущего периода */
	public synchronized Statistics getStatistics() {
		// Returns the live object, which addEvent keeps changing after this call.
		return current;
	}

	/**
	 * Закрывает текущий период и начинает новый.
	 *
	 * @return статистика закрытого периода
	 */
	public synchronized Statistics resetStatistics() {
		// The closed period ends at the same moment the new one begins, so periods follow on with
		// no gap.
		Date now = new Date();
		Statistics result = current;
		result.close(now);
		current = new Statistics(deviceClass, now);
		save();
		return result;
	}

	private void save() {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				// Creates missing parent folders so that the first save can succeed; a failed save
				// is only logged.
				dir.mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(current);
			}
		} catch (Exception ex) {
			log.error("Не удалось сохранить статистику " + file, ex);
		}
	}
}
