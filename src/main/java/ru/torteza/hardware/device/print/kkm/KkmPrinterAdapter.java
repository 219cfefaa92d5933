package ru.torteza.hardware.device.print.kkm;

import java.io.IOException;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.status.PrinterStatus;

/**
 * Фискальный регистратор в режиме принтера: печатает только нефискальные документы,
 * отчетов не снимает.
 */
public class KkmPrinterAdapter implements Printer {

	/**
	 * Only Printer methods are reachable through this wrapper. printFiscal and the report methods
	 * cannot be called.
	 */
	private final Kkm kkm;

	public KkmPrinterAdapter(Kkm kkm) {
		if (kkm == null) {
			throw new IllegalArgumentException("Нуждаюсь в ККМ");
		}
		this.kkm = kkm;
	}

	@Override
	public PrinterType getType() {
		// Reports Pos rather than Kkm, so callers treat it as a plain printer. The device class is
		// still taken from the KKM.
		return PrinterType.Pos;
	}

	@Override
	public DeviceClass getDeviceClass() {
		return kkm.getDeviceClass();
	}

	@Override
	public DeviceType getDeviceType() {
		return kkm.getDeviceType();
	}

	@Override
	public PrinterStatus getStatus() throws IOException {
		return kkm.getStatus();
	}

	@Override
	public DeviceInfo getInfo() {
		return kkm.getInfo();
	}

	@Override
	public int getWidth() {
		return kkm.getWidth();
	}

	@Override
	public void print(String document) throws IOException {
		kkm.print(document);
	}
}
