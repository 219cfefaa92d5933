package ru.torteza.sequence;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Хранилище последовательностей номеров (номера операций, инкассаций, карт сдачи и т.п.). Каждая
 * последовательность - файл с её именем в папке хранилища, которую задаёт createManager.
 */
public class SequenceManager {

	private static final Logger log = Logger.getLogger(SequenceManager.class);

	/**
	 * Created eagerly, but getSequence fails until createManager has set the directory.
	 */
	private static final SequenceManager instance = new SequenceManager();

	private File dir;
	private final Map<String, Sequence> sequences = new HashMap<String, Sequence>();

	private SequenceManager() {
	}

	public static SequenceManager getInstance() {
		return instance;
	}

	/**
	 * Задаёт папку хранилища и создаёт её при отсутствии.
	 */
	public synchronized void createManager(String path) throws IOException {
		File d = new File(path);
		// An existing directory is accepted as is, and otherwise it is created with its parents. A
		// path to a regular file fails.
		if (!d.isDirectory() && !d.mkdirs()) {
			throw new IOException("Не могу создать папку последовательностей " + d.getAbsolutePath());
		}
		dir = d;
		// Cached sequences point into the previous directory, so they are dropped.
		sequences.clear();
		log.info("Хранилище последовательностей: " + d.getAbsolutePath());
	}

	/**
	 * @throws IOException если хранилище не создано
	 */
	public synchronized Sequence getSequence(String name) throws IOException {
		if (dir == null) {
			throw new IOException("Хранилище последовательностей не создано");
		}
		// There is one Sequence object per name, so its synchronized methods serialize all callers
		// of that name.
		Sequence seq = sequences.get(name);
		if (seq == null) {
			seq = new Sequence(new File(dir, name));
			sequences.put(name, seq);
		}
		return seq;
	}

	/**
	 * Следующее значение последовательности; при любой ошибке возвращает 0 и пишет её в лог.
	 */
	public static int getValueQuietly(String name) {
		try {
			return getInstance().getSequence(name).next();
		} catch (Exception ex) {
			log.error("Ошибка последовательности " + name, ex);
			return 0;
		}
	}
}
