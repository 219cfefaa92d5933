package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * Stand-in: a barcode scanner read as an input-event device of the OS. Codes come from the
 * control line {@code scanner code <data>} (see {@link ScannerStandIn}).
 */
public class InputEventBarcodeScanner extends BaseBarcodeScanner {

	private final DeviceType type;
	private final SerialPort port;

	public InputEventBarcodeScanner(DeviceType type, SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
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
	}
}
