package ru.torteza.storage.cash;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import ru.torteza.hardware.currency.Cash;
import ru.torteza.hardware.currency.Denomination;

/**
 * Хранилище кассет диспенсера купюр: содержимое кассет сохраняется в файл {@code store.obj}
 * папки данных после каждого изменения и читается при старте. Слушатели узнают о выдаче,
 * перемещениях, инкассации и пополнении.
 */
public class Store {

	private static final Logger log = Logger.getLogger(Store.class);

	private final File file;
	private final Box[] boxes;
	/**
	 * Copy-on-write lets listeners be added while events are being delivered, with no lock held
	 * during iteration.
	 */
	private final List<StoreListener> listeners = new CopyOnWriteArrayList<StoreListener>();

	/**
	 * @param dataDir папка данных
	 * @param layout  описание кассет по порядку номеров; используется, если сохранённого
	 *                содержимого нет или в нём другое число кассет
	 */
	public Store(String dataDir, BoxInfo[] layout) {
		file = new File(dataDir, "store.obj");
		Box[] loaded = null;
		if (file.isFile()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				loaded = (Box[]) in.readObject();
			} catch (Exception ex) {
				// After a read error the saved contents are dropped, and the boxes below start
				// empty.
				log.error("Не удалось прочитать кассеты " + file, ex);
			}
		}
		// When the counts differ, all saved contents are discarded. When they match, the saved
		// BoxInfo is kept and layout is ignored.
		if (loaded == null || loaded.length != layout.length) {
			loaded = new Box[layout.length];
			for (int i = 0; i < layout.length; i++) {
				loaded[i] = new Box(i, layout[i]);
			}
		}
		boxes = loaded;
		for (Box b : boxes) {
			// Required after deserialization: without it a box has no store, so it sends no
			// events, and its physicalBox is null.
			b.attach(this);
		}
		// Writes at once, so the file matches the boxes in use, including a freshly built layout.
		save();
	}

	public void addListener(StoreListener l) {
		if (l != null) {
			listeners.add(l);
		}
	}

	public Box[] getBoxes() {
		// Clones the array only; the Box objects are shared with the store.
		return boxes.clone();
	}

	/** @return все купюры кассет выдачи, которые можно выдать сейчас */
	public Cash getAvailable() {
		Cash cash = new Cash();
		for (Box b : boxes) {
			// Reject boxes, and boxes missing or failed, are excluded.
			if (b.getBoxInfo().getType() == BoxInfo.DISPENSE && b.getPhysicalBox().isOperable()) {
				cash.add(new Cash(b.getCounts()));
			}
		}
		return cash;
	}

	/** Из кассеты index выданы count купюр номинала d */
	public void dispensed(int index, Denomination d, int count) {
		// index is not range-checked. Dispensing more notes than recorded removes the denomination
		// rather than going negative.
		boxes[index].change(d, -count);
		save();
		for (StoreListener l : listeners) {
			l.onChange(index, d);
		}
	}

	/** Купюры переместились между кассетами (отбраковка при выдаче) */
	public void transferred(List<Transfer> transfers) {
		for (Transfer t : transfers) {
			for (Map.Entry<Denomination, Integer> e : t.getCounts().getCounts().entrySet()) {
				boxes[t.getBoxFrom()].change(e.getKey(), -e.getValue());
				boxes[t.getBoxTo()].change(e.getKey(), e.getValue());
			}
		}
		// Saved once, after all transfers are applied. Listeners get an unmodifiable copy of the
		// list.
		save();
		List<Transfer> copy = Collections.unmodifiableList(new ArrayList<Transfer>(transfers));
		for (StoreListener l : listeners) {
			l.onTransfers(copy);
		}
	}

	void collected(Box box, Map<Denomination, Integer> old) {
		// Called by Box.reset while counts are zeroed, so this save writes zeros. The box saves
		// again after clearing.
		save();
		Collection c = new Collection(box.getId(), old);
		log.info("Инкассация кассеты: " + c);
		for (StoreListener l : listeners) {
			l.onCollect(c);
		}
	}

	void refilled(Box box, Map<Denomination, Integer> counts) {
		save();
		for (StoreListener l : listeners) {
			l.onRefill(box, counts);
		}
	}

	/**
	 * Synchronized, so two writes cannot interleave in the file. Errors are logged, not thrown.
	 */
	synchronized void save() {
		try {
			File dir = file.getAbsoluteFile().getParentFile();
			if (dir != null) {
				dir.mkdirs();
			}
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(boxes);
			}
		} catch (Exception ex) {
			log.error("Не удалось сохранить кассеты " + file, ex);
		}
	}
}
