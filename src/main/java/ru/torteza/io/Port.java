package ru.torteza.io;

/**
 * Порт, к которому подключено устройство.
 */
public interface Port {

	/** @return имя порта (COM1, /dev/ttyS0, ...) */
	String getName();

	/**
	 * Together with the name this tells ports apart in BasePort.equals.
	 */
	PortType getType();
}
