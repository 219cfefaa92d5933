package ru.torteza.io.serial;

/**
 * Число стоп-бит последовательного порта.
 */
public enum StopBits {
	One("1"), OneAndHalf("1.5"), Two("2");

	private final String name;

	StopBits(String name) {
		this.name = name;
	}

	/** @return значение для configuration.xml ("1") */
	public String getName() {
		return name;
	}

	/** @return значение по имени ("1") или по имени константы; null, если не найдено */
	public static StopBits value(String s) {
		for (StopBits v : values()) {
			// Accepts both "1.5" and "OneAndHalf"; null or any other text gives null.
			if (v.name.equals(s) || v.name().equals(s)) {
				return v;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Printed as the number, as written in configuration.xml.
		return name;
	}
}
