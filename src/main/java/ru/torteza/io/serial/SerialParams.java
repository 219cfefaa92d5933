package ru.torteza.io.serial;

import java.io.Serializable;
import java.util.Objects;

/**
 * Параметры последовательного порта: скорость, биты данных, стоп-биты, чётность.
 */
public class SerialParams implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The speed is not checked; any int is kept.
	 */
	private final int speed;
	private final DataBits dataBits;
	private final StopBits stopBits;
	private final Parity parity;

	/**
	 * Null values are kept as given; toString prints them as "null".
	 */
	public SerialParams(int speed, DataBits dataBits, StopBits stopBits, Parity parity) {
		this.speed = speed;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	/** 9600 8N1 */
	public SerialParams() {
		this(9600, DataBits.Eight, StopBits.One, Parity.None);
	}

	public int getSpeed() {
		return speed;
	}

	public DataBits getDataBits() {
		return dataBits;
	}

	public StopBits getStopBits() {
		return stopBits;
	}

	public Parity getParity() {
		return parity;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof SerialParams)) {
			return false;
		}
		SerialParams p = (SerialParams) obj;
		// Enums are compared by identity; two nulls count as equal.
		return speed == p.speed && dataBits == p.dataBits && stopBits == p.stopBits && parity == p.parity;
	}

	@Override
	public int hashCode() {
		// Uses the same four fields as equals.
		return Objects.hash(speed, dataBits, stopBits, parity);
	}

	@Override
	public String toString() {
		// E.g. "9600 8 1 None": data and stop bits print their numbers, parity its name.
		return speed + " " + dataBits + " " + stopBits + " " + parity;
	}
}
