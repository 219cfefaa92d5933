package ru.torteza.system.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;

/**
 * Файл, открытый на всё время работы, в котором хранится один сериализованный объект: запись
 * заменяет содержимое файла целиком, чтение читает объект с начала файла.
 */
public class ObjectReadWriteStream implements Closeable {

	private final RandomAccessFile file;

	/**
	 * Открывает (при отсутствии - создаёт) файл для чтения и записи.
	 */
	public ObjectReadWriteStream(String fileName) throws IOException {
		// RandomAccessFile in "rw" mode creates the file but not its folders, so they are made
		// first.
		try {
			FileUtil.mkParentDirs(new java.io.File(fileName));
		} catch (FileUtilException ex) {
			throw new IOException(ex.getMessage(), ex);
		}
		this.file = new RandomAccessFile(fileName, "rw");
	}

	/**
	 * @return сохранённый объект или null, если файл пуст
	 */
	public synchronized Object readObject() throws IOException, ClassNotFoundException {
		// A freshly created file has length 0, which means nothing stored yet.
		long length = file.length();
		if (length == 0) {
			return null;
		}
		// Larger contents cannot fit in one byte array.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("Файл слишком велик: " + length);
		}
		byte[] data = new byte[(int) length];
		// The position is left at the end by the last write, so reading restarts at 0.
		file.seek(0);
		file.readFully(data);
		try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data))) {
			return ois.readObject();
		}
	}

	/**
	 * Заменяет содержимое файла объектом и сбрасывает его на диск.
	 */
	public synchronized void writeObject(Object object) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing flushes the stream's buffered block data; taking the bytes before close would
		// lose the tail.
		try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(object);
		}
		// The object is fully serialized in memory first, so a serialization error leaves the file
		// untouched.
		byte[] data = bos.toByteArray();
		file.seek(0);
		file.write(data);
		// Cuts off the tail of an older, longer object; without it, stale bytes would follow the
		// new data.
		file.setLength(data.length);
		file.getFD().sync();
	}

	@Override
	public synchronized void close() throws IOException {
		file.close();
	}
}
