package ru.torteza.update.updater;

/**
 * Файл обновления: путь относительно корня хранилища (и домашней папки), CRC32 содержимого
 * (0 - не проверяется), размер и время изменения (0 - неизвестны).
 */
public class UpdateItem {

	private final String filename;
	private final long crc;
	private final long size;
	private final long modified;

	public UpdateItem(String filename, long crc, long size, long modified) {
		this.filename = filename;
		this.crc = crc;
		this.size = size;
		this.modified = modified;
	}

	public String getFilename() {
		return filename;
	}

	public long getCrc() {
		return crc;
	}

	public long getSize() {
		return size;
	}

	public long getModified() {
		return modified;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UpdateItem)) {
			return false;
		}
		UpdateItem ui = (UpdateItem) obj;
		// Compares all four fields, while hashCode uses only name and CRC; equal items therefore
		// still get equal hashes.
		return crc == ui.crc && size == ui.size && modified == ui.modified
				&& (filename == null ? ui.filename == null : filename.equals(ui.filename));
	}

	@Override
	public int hashCode() {
		// crc ^ (crc >>> 32) folds the 64-bit CRC into an int in the way Long.hashCode does.
		return (filename == null ? 0 : filename.hashCode()) * 31 + (int) (crc ^ (crc >>> 32));
	}

	@Override
	public String toString() {
		return filename + "(crc=" + crc + ")";
	}
}
