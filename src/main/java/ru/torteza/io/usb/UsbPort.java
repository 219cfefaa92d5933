package ru.torteza.io.usb;

import ru.torteza.io.BasePort;
import ru.torteza.io.PortType;

/**
 * USB-порт (устройство на шине USB).
 */
public class UsbPort extends BasePort {

	private static final long serialVersionUID = 1L;

	public UsbPort(String name) {
		super(name);
	}

	@Override
	public PortType getType() {
		// Part of equality: a UsbPort never equals a port of another type with the same name.
		return PortType.UsbPort;
	}
}
