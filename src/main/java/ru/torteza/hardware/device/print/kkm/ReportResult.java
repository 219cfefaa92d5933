package ru.torteza.hardware.device.print.kkm;

/**
 * Результат отчета фискального регистратора: код (0 - успех) и сообщение устройства.
 */
public class ReportResult {

	private final int result;
	private final String message;

	public ReportResult(int result, String message) {
		this.result = result;
		this.message = message;
	}

	public int getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Any non-zero code, negative ones included, counts as an error. The message is not consulted.
	 */
	public boolean isError() {
		return result != 0;
	}

	@Override
	public String toString() {
		return "ReportResult[result=" + result + ", message=" + message + "]";
	}
}
