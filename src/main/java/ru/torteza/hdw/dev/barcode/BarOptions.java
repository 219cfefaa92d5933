package ru.torteza.hdw.dev.barcode;

/**
 * Параметры драйвера сканера.
 */
public class BarOptions {

	/** период опроса устройства, мс */
	private long pollPeriod = 500;

	/**
	 * This is 500 ms unless it is set.
	 */
	public long getPollPeriod() {
		return pollPeriod;
	}

	public void setPollPeriod(long pollPeriod) {
		this.pollPeriod = pollPeriod;
	}
}
