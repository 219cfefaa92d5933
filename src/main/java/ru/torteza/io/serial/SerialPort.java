package ru.torteza.io.serial;

import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;

/**
 * Последовательный порт и его параметры (по умолчанию 9600 8N1).
 */
public class SerialPort extends BasePort {

	private static final long serialVersionUID = 1L;

	/**
	 * 9600 8N1 unless other params are given. Params are not part of equals: ports with the same
	 * name are equal whatever their settings.
	 */
	private SerialParams params = new SerialParams();

	public SerialPort(String name) {
		super(name);
	}

	public SerialPort(String name, SerialParams params) {
		super(name);
		putParams(params);
	}

	public SerialParams getParams() {
		return params;
	}

	public void putParams(SerialParams params) {
		// Null keeps the current params, so getParams never returns null.
		if (params != null) {
			this.params = params;
		}
	}

	@Override
	public PortType getType() {
		return PortType.SerialPort;
	}
}
