package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

/**
 * Слушатель результата отчета, выполненного очередью печати.
 */
public interface ReportResultListener {

	/**
	 * All three run on the queue thread. onUnsupport may instead run on the caller's thread before
	 * report() returns.
	 */
	void onResult(ReportResult result);

	void onFailure(Exception ex);

	/** Принтер не умеет снимать отчеты */
	void onUnsupport();
}
