package ru.torteza.update.updater;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ru.torteza.system.util.HashUtils;
import ru.torteza.update.updater.exceptions.InvalidStoreException;

/**
 * Общая часть загрузки файла из хранилища: копирование с учетом хода и проверка CRC32.
 */
final class StoreCopy {

	private StoreCopy() {
	}

	static void copy(InputStream in, long total, UpdateItem item, File file, StateListener listener,
			UpdateMetric metric) throws IOException, InvalidStoreException {
		File parent = file.getAbsoluteFile().getParentFile();
		// Creates missing folders for nested names such as "lib/a.jar" in a fresh temp folder.
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Не могу создать папку " + parent);
		}
		long done = 0;
		try (OutputStream out = new FileOutputStream(file)) {
			byte[] buf = new byte[16384];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				done += n;
				if (metric != null) {
					metric.addSize(n);
				}
				if (listener != null) {
					// With an unknown total (-1), the total shown grows with the bytes read, so
					// progress never exceeds it.
					listener.onProgress(item.getFilename(), (int) Math.max(total, done), (int) done);
				}
			}
		}
		// Checked only after the stream is closed, so the whole file is on disk. A CRC of 0 means
		// no check.
		if (item.getCrc() != 0) {
			long crc = HashUtils.calculateCRC32Checksum(file);
			if (crc != item.getCrc()) {
				throw new InvalidStoreException("Неверная контрольная сумма " + item.getFilename() + ": " + crc
						+ ", ожидается " + item.getCrc());
			}
		}
		if (metric != null) {
			// A file counts only once its check passes, but its bytes were already added above
			// whether or not the check passed.
			metric.addCount();
		}
	}
}
