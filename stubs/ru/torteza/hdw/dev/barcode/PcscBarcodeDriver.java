package ru.torteza.hdw.dev.barcode;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;

import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hdw.handling.DeviceHandling;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.stub.DeviceControl;

/**
 * Stand-in: a PC/SC smart-card reader used as a barcode source. The code (card data) comes from
 * the control line {@code scanner code <data>}.
 */
public class PcscBarcodeDriver implements BarcodeScannerDriver, BarcodeScanner {

	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private final DeviceHandling handling = new DeviceHandling();
	private final Logger log;

	public PcscBarcodeDriver(BarOptions options, Logger log) {
		this.log = log;
		DeviceInfo info = new DeviceInfo(DeviceClass.BarcodeScanner.getCode(), "pcsc");
		info.setPort("pcsc");
		handling.setInfo(info);
		DeviceControl.register("scanner", (command, args) -> {
			if ("code".equals(command) && args.length > 0) {
				read(String.join(" ", args));
			}
		});
	}

	private void read(String data) {
		log.info("Card read, length " + data.length());
		for (Listener l : listeners) {
			l.onReading(true);
		}
		for (Listener l : listeners) {
			l.onReading(false);
			l.onBarcode(data);
		}
	}

	@Override
	public BarcodeScanner getBarcodeScanner() {
		return this;
	}

	@Override
	public List<Thread> getThreads() {
		return Collections.emptyList();
	}

	@Override
	public void addListener(Listener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}

	@Override
	public void addDeviceInfoListener(DeviceInfoListener listener) {
		handling.addDeviceInfoListener(listener);
	}
}
