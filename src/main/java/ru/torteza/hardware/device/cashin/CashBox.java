package ru.torteza.hardware.device.cashin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceClass;

/**
 * Кассета устройства приёма: сколько купюр (монет) каждого номинала в ней лежит. Содержимое
 * сохраняется в файл после каждого изменения и читается при старте, поэтому переживает
 * перезапуск. Инкассация ({@link #collect()}) опустошает кассету.
 */
public class CashBox {

	private static final Logger log = Logger.getLogger(CashBox.class);

	private final File file;
	private final DeviceClass deviceClass;
	private Keeper keeper;
	private volatile boolean diskError;

	/**
	 * @param fileName    файл содержимого кассеты
	 * @param deviceClass класс устройства
	 */
	public CashBox(String fileName, DeviceClass deviceClass) {
		this.file = new File(fileName);
		this.deviceClass = deviceClass;
		// With no file, the box starts empty and is written at once. An unreadable file sets
		// diskError and is left untouched.
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				keeper = (Keeper) in.readObject();
			} catch (Exception ex) {
				log.error("Не удалось прочитать кассету " + file, ex);
				diskError = true;
			}
		}
		if (keeper == null) {
			keeper = new Keeper();
			// нечитаемый файл не затирается: ошибка диска остаётся (терминал блокируется)
			if (!diskError) {
				save();
			}
		}
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	/** @return содержимое кассеты */
	public synchronized Keeper getKeeper() {
		return keeper;
	}

	/** В кассету легла денежная единица */
	public synchronized void addCash(CashUnit cu) {
		// Every change is saved immediately. If the save fails, diskError is set but the change
		// stays in memory.
		keeper.addCash(cu);
		save();
	}

	/** В кассету легли count денежных единиц */
	public synchronized void addCash(CashUnit cu, int count) {
		keeper.addCash(cu, count);
		save();
	}

	/** Добавляет содержимое другого кошелька (купюры и монеты) */
	public synchronized void add(Keeper k) {
		keeper.add(k);
		save();
	}

	/** Убирает из кассеты содержимое кошелька (выдача, удалённая инкассация) */
	public synchronized void sub(Keeper k) {
		keeper.sub(k);
		save();
	}

	/**
	 * Инкассация всей кассеты.
	 *
	 * @return изъятое содержимое или null, если его не удалось сохранить
	 */
	public Keeper collect() {
		return collect(null);
	}

	/**
	 * Инкассация.
	 *
	 * @param cu единица, которую изымают; null - вся кассета
	 * @return изъятое содержимое или null, если изменение не удалось сохранить
	 */
	public synchronized Keeper collect(CashUnit cu) {
		Keeper old = keeper;
		Keeper result;
		if (cu == null) {
			// A whole collection hands over the current Keeper object itself and starts a fresh
			// one.
			result = old;
			keeper = new Keeper();
		} else {
			result = new Keeper();
			// A partial collection moves one unit's whole count out and keeps the creation time.
			// For example, 7 notes of that unit move into the result and leave the box.
			result.setCreated(old.getCreated());
			Integer count = old.getCashUnits().get(cu);
			if (count != null) {
				result.addCash(cu, count);
				old.addCash(cu, -count);
			}
		}
		// If the save fails, memory is rolled back to the contents before collection. A collection
		// therefore either completes fully or changes nothing.
		if (!save()) {
			if (cu == null) {
				keeper = old;
			} else {
				old.add(result);
			}
			return null;
		}
		log.info("Инкассация " + deviceClass + ": " + result);
		return result;
	}

	/** @return число купюр (монет) в кассете */
	public synchronized int getCount() {
		int count = 0;
		for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
			// Counts every unit, notes and coins alike.
			count += e.getValue();
		}
		return count;
	}

	/** @return true, если последнее чтение или запись файла кассеты не удались */
	public boolean isDiskError() {
		return diskError;
	}

	/** Сохраняет содержимое перед остановом */
	public synchronized void close() {
		save();
	}

	private boolean save() {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			// The data is written to a .tmp file first and then renamed, so a failed write leaves
			// the previous file whole.
			File tmp = new File(file.getPath() + ".tmp");
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
				out.writeObject(keeper);
			}
			if (!tmp.renameTo(file)) {
				// renameTo can fail when the target exists. In that case the old file is deleted
				// and the rename is retried once.
				file.delete();
				if (!tmp.renameTo(file)) {
					throw new java.io.IOException("rename " + tmp + " -> " + file);
				}
			}
			// A successful save clears a diskError set by an earlier read or write.
			diskError = false;
			return true;
		} catch (Exception ex) {
			log.error("Не удалось сохранить кассету " + file, ex);
			diskError = true;
			return false;
		}
	}

	@Override
	public String toString() {
		return "CashBox[" + deviceClass + ", " + file.getName() + "]";
	}
}
