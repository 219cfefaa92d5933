package ru.torteza.hardware.device.print;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.status.PrinterStatus;

/**
 * Принтер-заглушка, когда система печати не настроена: документы только пишутся в лог.
 */
public class VoidPrinter implements Printer {

	private static final Logger log = Logger.getLogger("print");

	@Override
	public PrinterType getType() {
		return PrinterType.None;
	}

	@Override
	public DeviceClass getDeviceClass() {
		return DeviceClass.PosPrinter;
	}

	@Override
	public DeviceType getDeviceType() {
		return null;
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		// Returns a fresh status with fixed values every time. No device is polled.
		return new PrinterStatus(true, false, false, false, null);
	}

	@Override
	public DeviceInfo getInfo() {
		return null;
	}

	@Override
	public int getWidth() {
		// Fixed at 40 characters, the same width BaseKkm falls back to when none is set.
		return 40;
	}

	@Override
	public void print(String document) throws IOException {
		// The whole document goes to the info log.
		log.info("Принтер не настроен, документ не напечатан:\n" + document);
	}
}
