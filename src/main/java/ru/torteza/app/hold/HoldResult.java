package ru.torteza.app.hold;

/**
 * Результат запроса на удержание (холдирование) суммы на счёте клиента.
 */
public enum HoldResult {
	/** Сумма удержана. */
	AUTH_SUCCESS,
	/** Сумма была удержана раньше тем же запросом. */
	AUTH_BEFORE,
	/** Удержанная сумма списана. */
	CAPTURE_SUCCESS,
	/** Удержанная сумма была списана раньше. */
	CAPTURED_BEFORE,
	/** Недостаточно средств. */
	INSUFFICIENT_BALANCE,
	/** Отказ в удержании. */
	DECLINED,
	/** Ошибка обработки запроса. */
	ERROR
}
