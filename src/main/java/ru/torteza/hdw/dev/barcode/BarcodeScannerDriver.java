package ru.torteza.hdw.dev.barcode;

import java.util.List;

/**
 * Драйвер сканера: устройство и потоки его обслуживания (их запускает приложение).
 */
public interface BarcodeScannerDriver {

	BarcodeScanner getBarcodeScanner();

	/**
	 * The caller starts these threads. The driver does not start them.
	 */
	List<Thread> getThreads();
}
