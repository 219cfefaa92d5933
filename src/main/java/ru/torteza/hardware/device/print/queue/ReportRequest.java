package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.KkmOperation;

/**
 * Запрос отчета фискального регистратора через очередь печати.
 */
public class ReportRequest {

	private final KkmOperation operation;
	private final ReportResultListener listener;

	/**
	 * Without a listener, report() drops the result. Use reportAndWait to get it.
	 */
	public ReportRequest(KkmOperation operation) {
		this(operation, null);
	}

	public ReportRequest(KkmOperation operation, ReportResultListener listener) {
		// Rejected here so that a queued job never calls kkm.report with null.
		if (operation == null) {
			throw new IllegalArgumentException("Не задан отчет");
		}
		this.operation = operation;
		this.listener = listener;
	}

	public KkmOperation getOperation() {
		return operation;
	}

	public ReportResultListener getListener() {
		return listener;
	}

	@Override
	public String toString() {
		return "ReportRequest[" + operation + "]";
	}
}
