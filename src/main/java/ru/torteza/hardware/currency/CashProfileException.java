package ru.torteza.hardware.currency;

/**
 * Содержимое кассеты или профиль валюты не сходится с ожидаемым.
 */
public class CashProfileException extends Exception {

	private static final long serialVersionUID = 1L;

	public CashProfileException(String message) {
		super(message);
	}
}
