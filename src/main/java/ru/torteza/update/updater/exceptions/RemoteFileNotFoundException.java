package ru.torteza.update.updater.exceptions;

import java.io.IOException;

/**
 * Файла нет в хранилище обновлений; сообщение - имя файла.
 */
public class RemoteFileNotFoundException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * As an IOException, it is caught wherever download failures are; catch it first to tell a
	 * missing file apart.
	 */
	public RemoteFileNotFoundException(String fileName) {
		super(fileName);
	}
}
