package ru.torteza.io;

/**
 * Тип порта.
 */
public enum PortType {
	/**
	 * Each constant is returned by getType of one port class.
	 */
	SerialPort,
	ParallelPort,
	UsbPort
}
