package ru.torteza.srv.api.oth;

import java.io.Serializable;
import java.util.Objects;

/**
 * Сведения о файле: путь, размер, время изменения и контрольная сумма CRC32.
 */
public class FileInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private String path;
	private long size;
	private long modified;
	/**
	 * A CRC32 value is unsigned 32 bits, so a long holds it without turning negative.
	 */
	private long crc;

	public FileInfo(String path, long size, long modified, long crc) {
		this.path = path;
		this.size = size;
		this.modified = modified;
		this.crc = crc;
	}

	public String getPath() {
		return path;
	}

	public long getSize() {
		return size;
	}

	public long getModified() {
		return modified;
	}

	public long getCrc() {
		return crc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileInfo)) {
			return false;
		}
		FileInfo other = (FileInfo) o;
		// All four fields must match, so a file whose modified time changed counts as different
		// even with the same content and checksum.
		return Objects.equals(path, other.path) && Objects.equals(size, other.size) && Objects.equals(modified, other.modified) && Objects.equals(crc, other.crc);
	}

	@Override
	public int hashCode() {
		return Objects.hash(path, size, modified, crc);
	}

	@Override
	public String toString() {
		return "FileInfo[path=" + path + ", size=" + size + ", modified=" + modified + ", crc=" + crc + "]";
	}
}
