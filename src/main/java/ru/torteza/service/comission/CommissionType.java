package ru.torteza.service.comission;

/**
 * Способ взимания комиссии.
 */
public enum CommissionType {
	/** комиссия удерживается из внесённой суммы */
	Direct,
	/** комиссия добавляется к сумме платежа сверху */
	Reverse
}
