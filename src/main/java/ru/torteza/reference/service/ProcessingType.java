package ru.torteza.reference.service;

/**
 * Способ проведения платежа услуги.
 */
public enum ProcessingType {
	/** платёж уходит на сервер через очередь */
	Offline,
	/** платёж проводится на сервере сразу */
	Online,
	/** платёж проводится сразу, при недоступности сервера - через очередь */
	HalfOnline
}
