package ru.torteza.hardware.device.print.kkm;

import ru.torteza.hardware.device.print.queue.ReportResultListener;

/**
 * Запрос печати копий последних Z-отчетов.
 */
public class LastReportsReqest {

	private final int count;
	private final ReportResultListener listener;

	public LastReportsReqest(int count) {
		// This form leaves the listener null.
		this(count, null);
	}

	public LastReportsReqest(int count, ReportResultListener listener) {
		// Zero and negative counts are rejected at construction.
		if (count < 1) {
			throw new IllegalArgumentException("Количество отчетов должно быть больше 0: " + count);
		}
		this.count = count;
		this.listener = listener;
	}

	public int getCount() {
		return count;
	}

	public ReportResultListener getListener() {
		return listener;
	}

	@Override
	public String toString() {
		return "LastReportsReqest[count=" + count + "]";
	}
}
