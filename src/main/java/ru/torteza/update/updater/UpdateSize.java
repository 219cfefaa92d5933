package ru.torteza.update.updater;

/**
 * Объем обновления: суммарный размер и число файлов к загрузке.
 */
public class UpdateSize {

	/**
	 * Kept as long; UpdateControl.confirmUpdate receives it capped to int.
	 */
	private final long size;
	private final int count;

	public UpdateSize(long size, int count) {
		this.size = size;
		this.count = count;
	}

	/** @return размер, байт */
	public long getSize() {
		return size;
	}

	public int getCount() {
		return count;
	}

	@Override
	public String toString() {
		return "UpdateSize[size=" + size + ", count=" + count + "]";
	}
}
