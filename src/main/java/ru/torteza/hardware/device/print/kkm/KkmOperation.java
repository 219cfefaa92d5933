package ru.torteza.hardware.device.print.kkm;

/**
 * Отчеты фискального регистратора.
 */
public enum KkmOperation {
	/** X-отчет (без гашения) */
	FormReportX,
	/** Z-отчет (закрытие смены) с печатью */
	FormReportZ,
	/** Z-отчет в буфер (память) устройства без печати */
	FormReportZMem,
	/** печать Z-отчетов, накопленных в буфере устройства */
	FormReportZService
}
