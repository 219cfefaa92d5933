package ru.torteza.update.updater;

/**
 * Итоги загрузки обновления: загружено байт и файлов, длительность.
 */
public class UpdateMetric {

	/**
	 * Timing starts when the object is created, not on the first byte.
	 */
	private final long start = System.currentTimeMillis();
	private long end;
	private long size;
	private int count;

	/** Учитывает загруженные байты */
	public synchronized void addSize(long bytes) {
		size += bytes;
	}

	/** Учитывает загруженный файл */
	public synchronized void addCount() {
		count++;
	}

	/** Отмечает окончание загрузки */
	public synchronized void finish() {
		end = System.currentTimeMillis();
	}

	/** @return длительность, мс */
	public synchronized long getDuration() {
		// An unfinished metric (end 0) reports the time elapsed so far.
		return (end == 0 ? System.currentTimeMillis() : end) - start;
	}

	/** @return загружено байт */
	public synchronized long getSize() {
		return size;
	}

	/** @return загружено файлов */
	public synchronized int getCount() {
		return count;
	}

	@Override
	public synchronized String toString() {
		return "UpdateMetric[size=" + size + ", count=" + count + ", duration=" + getDuration() + "]";
	}
}
