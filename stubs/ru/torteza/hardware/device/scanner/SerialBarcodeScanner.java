package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * Stand-in: a barcode scanner on a serial port. Codes come from the control line
 * {@code scanner code <data>} (see {@link ScannerStandIn}).
 */
public class SerialBarcodeScanner extends BaseBarcodeScanner {

	private final DeviceType type;
	private final SerialPort port;

	public SerialBarcodeScanner(DeviceType type, SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
		super(options, listener);
		this.type = type;
		this.port = port;
		ScannerStandIn.attach(this::onRaw);
	}

	@Override
	public void run() {
		DeviceInfo info = new DeviceInfo(type);
		info.setPort(port.getName());
		notifyInfo(info);
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(1000);
			}
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
