package ru.torteza.io.serial;

/**
 * Число бит данных последовательного порта.
 */
public enum DataBits {
	Five("5"), Six("6"), Seven("7"), Eight("8");

	private final String name;

	DataBits(String name) {
		this.name = name;
	}

	/** @return значение для configuration.xml ("8") */
	public String getName() {
		return name;
	}

	/** @return значение по имени ("8") или по имени константы; null, если не найдено */
	public static DataBits value(String s) {
		for (DataBits v : values()) {
			// Accepts both "8" and "Eight"; null or any other text gives null, which callers have
			// to handle.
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
