package ru.torteza.hdw.dev.barcode;

import ru.torteza.hdw.handling.DeviceInfoListener;

/**
 * Сканер штрихкода драйверов hdw.
 */
public interface BarcodeScanner {

	/** Слушатель считанных кодов */
	interface Listener {

		/** Идет (true) или закончено (false) считывание */
		void onReading(boolean inProcess);

		/**
		 * Called with the text of the code that was read.
		 */
		void onBarcode(String data);
	}

	void addListener(Listener listener);

	void addDeviceInfoListener(DeviceInfoListener listener);
}
