package ru.torteza.hardware.device.scanner;

/**
 * Параметры разбора кода, поступающего от сканера.
 */
public class BarcodeScannerOptions {

	/** наименьшая длина кода */
	private int minLength = 4;
	/** наибольший интервал между символами кода при вводе с клавиатуры, мс */
	private long keyInterval = 50;

	public int getMinLength() {
		return minLength;
	}

	/**
	 * This value is not checked; with 0 or less even an empty string counts as a code.
	 */
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}

	public long getKeyInterval() {
		return keyInterval;
	}

	public void setKeyInterval(long keyInterval) {
		this.keyInterval = keyInterval;
	}
}
