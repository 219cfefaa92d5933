package ru.torteza.pos;

/**
 * Результат оплаты картой на pos-терминале.
 */
public interface PosResultListener {

	/** Причина неуспеха операции (сообщение Provider.card.error.&lt;причина в нижнем регистре&gt;) */
	enum ErrorCause {
		/** отказ процессинга */
		Declined,
		/** операция отменена */
		Cancelled,
		/** клиент не успел (карта, PIN) */
		Timeout,
		/** нет связи с процессингом */
		NoConnection,
		/** ошибка терминала */
		DeviceError
	}

	void onSuccess(CardPaymentResult result);

	/**
	 * The message key is built from the lowercased cause name: NoConnection gives
	 * Provider.card.error.noconnection. Renaming a constant changes its key.
	 */
	void onError(ErrorCause cause);
}
