package ru.torteza.hardware.device.scanner.v7adapter;

import ru.torteza.hardware.device.scanner.BarcodeScanner;

/**
 * Сканер драйверов нового поколения (hdw) под интерфейсом сканера приложения.
 */
public class BarcodeAdapter extends BarcodeScanner {

	public BarcodeAdapter(ru.torteza.hdw.dev.barcode.BarcodeScanner scanner) {
		// Null is rejected at construction.
		if (scanner == null) {
			throw new NullPointerException("Barcode scanner is null");
		}
		// The listener is never removed here; hdw reading and code events are forwarded to this
		// adapter's listeners.
		scanner.addListener(new ru.torteza.hdw.dev.barcode.BarcodeScanner.Listener() {
			@Override
			public void onReading(boolean inProcess) {
				notifyProcess(inProcess);
			}

			@Override
			public void onBarcode(String data) {
				notifyData(data);
			}
		});
	}
}
