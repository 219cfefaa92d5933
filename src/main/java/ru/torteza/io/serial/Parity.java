package ru.torteza.io.serial;

/**
 * Чётность последовательного порта; имя константы - значение атрибута parity в configuration.xml.
 */
public enum Parity {
	/**
	 * The names are the parity values written in configuration.xml, so renaming a constant changes
	 * what the file must say.
	 */
	None, Odd, Even, Mark, Space
}
