package ru.torteza.hardware.device.print.kkm;

import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;

/**
 * Слушатель событий фискального регистратора.
 */
public interface KkmListener {

	/** Ошибка процедуры procedure при печати операции (operation может быть null) */
	void onError(Operation operation, String procedure, String message);

	/** Событие устройства */
	void onEvent(String description);

	/** Данные снятого Z-отчета */
	void onZReportInfo(ZReportInfo info);
}
