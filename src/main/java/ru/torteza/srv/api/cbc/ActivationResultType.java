package ru.torteza.srv.api.cbc;

/**
 * Результаты гашения карты сдачи.
 */
public enum ActivationResultType {
	Ok, ErrSum, ErrNetwork, ErrPermit
}
