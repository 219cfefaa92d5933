package ru.torteza.encashment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.srv.connector.ws.stub.Encashment;
import ru.torteza.system.util.PathUtils;

/**
 * Хранилище серверных инкассаций (data/encashments.obj домашней папки). Инкассации
 * различаются по номеру их инкассации (moneyCollection.id); состояние (начата, завершена)
 * сохраняется при каждом изменении.
 */
public class EncashmentStore {

	private static final Logger log = Logger.getLogger(EncashmentStore.class);

	/** Имя файла в папке data домашней папки */
	public static final String FILE_NAME = "encashments.obj";

	/**
	 * Created lazily in getInstance under the class lock.
	 */
	private static EncashmentStore instance;

	private final File file;
	private final List<Encashment> encashments = new ArrayList<Encashment>();

	private EncashmentStore(File file) {
		this.file = file;
		// A missing or empty file starts an empty store.
		if (file.isFile() && file.length() > 0) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				Object obj = in.readObject();
				// A stored object of another kind is skipped, leaving the store empty.
				if (obj instanceof Encashment[]) {
					for (Encashment e : (Encashment[]) obj) {
						encashments.add(e);
					}
				}
			} catch (Exception ex) {
				// After a read failure the store starts empty, and the next save replaces the
				// file.
				log.error("Ошибка чтения инкассаций из " + file, ex);
			}
		}
	}

	public static synchronized EncashmentStore getInstance() {
		if (instance == null) {
			instance = new EncashmentStore(new File(PathUtils.getAppHome() + File.separator + "data"
					+ File.separator + FILE_NAME));
		}
		return instance;
	}

	/** @return копия списка инкассаций */
	public synchronized Encashment[] getEncashments() {
		return encashments.toArray(new Encashment[0]);
	}

	/**
	 * Добавляет новые инкассации; инкассации с уже известным номером пропускаются.
	 */
	public synchronized void add(Encashment[] list) {
		if (list == null) {
			return;
		}
		for (Encashment e : list) {
			// Null entries are skipped, and so are repeats within the same list, as entries
			// already added are checked too.
			if (e != null && indexOf(e) < 0) {
				encashments.add(e);
			}
		}
		// Saves even when nothing new was added.
		save();
	}

	/**
	 * Заменяет инкассацию с тем же номером (или добавляет) и сохраняет хранилище.
	 */
	public synchronized void update(Encashment encashment) {
		int idx = indexOf(encashment);
		if (idx < 0) {
			encashments.add(encashment);
		} else {
			encashments.set(idx, encashment);
		}
		save();
	}

	private int indexOf(Encashment e) {
		for (int i = 0; i < encashments.size(); i++) {
			Encashment x = encashments.get(i);
			// Matches by identity or by equal moneyCollection id; an entry without moneyCollection
			// matches only itself.
			if (x == e || (x.getMoneyCollection() != null && e.getMoneyCollection() != null
					&& x.getMoneyCollection().getId() == e.getMoneyCollection().getId())) {
				return i;
			}
		}
		return -1;
	}

	private void save() {
		try {
			File parent = file.getAbsoluteFile().getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}
			// The whole list is rewritten each time; a failure is only logged and the list in
			// memory stays changed.
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(encashments.toArray(new Encashment[0]));
			}
		} catch (Exception ex) {
			log.error("Ошибка записи инкассаций в " + file, ex);
		}
	}
}
