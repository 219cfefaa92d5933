package ru.torteza.reference.service;

/**
 * Проверка реквизитов платежа на сервере.
 */
public enum VerifyType {
	/** без проверки */
	None,
	/** обязательная проверка */
	Verify,
	/** проверка, при недоступности сервера платёж принимается */
	HalfOnline,
	/** проверка по выбору кнопки меню */
	Optional
}
