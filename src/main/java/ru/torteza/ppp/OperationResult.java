package ru.torteza.ppp;

/**
 * Результат операции с соединением: код (0 - успех, иначе код ошибки системы, например код
 * RAS или код выхода pppd) и текст.
 */
public class OperationResult {

	private final int result;
	private final String message;

	public OperationResult(int result, String message) {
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
	 * Any nonzero code, negative ones included, counts as an error.
	 */
	public boolean isError() {
		return result != 0;
	}

	@Override
	public String toString() {
		// A null message prints as nothing, e.g. code 0 gives "[0] ".
		return "[" + result + "] " + (message == null ? "" : message);
	}
}
