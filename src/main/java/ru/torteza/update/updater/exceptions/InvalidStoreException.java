package ru.torteza.update.updater.exceptions;

/**
 * Данные хранилища обновлений неверны: контрольная сумма файла или список файлов не совпадают.
 */
public class InvalidStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Checked and not an IOException, so catch (IOException) blocks do not absorb it.
	 */
	public InvalidStoreException(String message) {
		super(message);
	}

	public InvalidStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
