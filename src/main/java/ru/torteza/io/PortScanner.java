package ru.torteza.io;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.io.serial.SerialLine;

/**
 * Порты машины: какие есть и какого они типа.
 */
public final class PortScanner {

	private PortScanner() {
	}

	/** @return имена последовательных портов машины */
	public static List<String> getSerialPorts() {
		// A copy, so callers may change the list.
		return new ArrayList<String>(SerialLine.getPortNames());
	}

	/**
	 * @return тип имеющегося в системе порта или null, если порта с таким именем нет
	 */
	public static PortType getType(String name) {
		if (name == null) {
			return null;
		}
		// Only serial ports are looked up, so this never returns ParallelPort or UsbPort.
		if (SerialLine.getPortNames().contains(name)) {
			return PortType.SerialPort;
		}
		return null;
	}

	/**
	 * Тип порта по его имени: LPT и /dev/lp, /dev/parport - параллельный; COM, /dev/tty -
	 * последовательный; остальное - USB.
	 */
	public static PortType suggestType(String name) {
		// A null name is treated as empty and so suggests UsbPort.
		String n = name == null ? "" : name.trim();
		String u = n.toUpperCase();
		// The LPT and COM prefixes are checked ignoring case ("lpt1"); device paths are checked as
		// written.
		if (u.startsWith("LPT") || n.startsWith("/dev/lp") || n.startsWith("/dev/parport")) {
			return PortType.ParallelPort;
		}
		// /dev/tty covers names like /dev/ttyS0 and also /dev/ttyUSB0, which therefore count as
		// serial.
		if (u.startsWith("COM") || n.startsWith("/dev/tty")) {
			return PortType.SerialPort;
		}
		return PortType.UsbPort;
	}
}
