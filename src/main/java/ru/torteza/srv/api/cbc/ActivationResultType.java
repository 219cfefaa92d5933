package ru.torteza.srv.api.cbc;

/**
 * Результаты гашения карты сдачи.
 */
public enum ActivationResultType {
	/**
	 * getCode returns these fixed numbers, not ordinal(), so reordering the constants keeps the
	 * codes.
	 */
	Ok(0), ErrSum(1), ErrNetwork(2), ErrPermit(3);

	private final int code;

	private ActivationResultType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
