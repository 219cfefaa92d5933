package ru.torteza.update.updater.exceptions;

/**
 * Хранилище обновлений не может быть создано (неверный адрес, недоступная папка).
 */
public class CreateStoreException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * A checked exception, so code creating a store must handle a bad address.
	 */
	public CreateStoreException(String message) {
		super(message);
	}

	public CreateStoreException(Throwable cause) {
		super(cause);
	}
}
