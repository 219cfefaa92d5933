package ru.torteza.srv.api.cbc;

import ru.torteza.cash.Sum;
import ru.torteza.srv.connector.ConnectorException;

/**
 * Гашение карты сдачи (ПИН-кода сдачи, выданного автоматом) на сервере.
 */
public interface CashBackCardInterface {

	/**
	 * @param pin ПИН-код карты
	 * @param sum запрошенная сумма (пустая - весь номинал карты)
	 * @param allowed наибольшая сумма, которую можно принять
	 * @param requestNumber номер запроса (последовательность cbcard)
	 */
	ActivationResult acivateCashBackCard(String pin, Sum sum, Sum allowed, int requestNumber) throws ConnectorException;
}
