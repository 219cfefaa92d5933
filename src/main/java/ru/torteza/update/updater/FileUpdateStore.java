package ru.torteza.update.updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.torteza.update.updater.exceptions.InvalidStoreException;
import ru.torteza.update.updater.exceptions.RemoteFileNotFoundException;

/**
 * Хранилище обновлений в локальной папке (например, на флеш-диске).
 */
public class FileUpdateStore implements UpdateStore {

	private final File dir;

	/**
	 * @param dir корень хранилища
	 */
	public FileUpdateStore(File dir) {
		this.dir = dir;
	}

	@Override
	public void download(UpdateItem item, File file, StateListener listener, UpdateMetric metric)
			throws IOException, InvalidStoreException {
		File src = new File(dir, item.getFilename());
		if (!src.isFile()) {
			// A missing file raises the same exception as an HTTP 404, so callers treat both
			// stores alike.
			throw new RemoteFileNotFoundException(item.getFilename());
		}
		try (InputStream in = new FileInputStream(src)) {
			// The file length serves as the total for progress.
			StoreCopy.copy(in, src.length(), item, file, listener, metric);
		}
	}

	@Override
	public String toString() {
		return "FileUpdateStore[" + dir + "]";
	}
}
