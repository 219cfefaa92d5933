package ru.torteza.hardware.device.scanner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Сканер штрихкода. Один сканер терминала доступен через getScanner().
 */
public abstract class BarcodeScanner {

	private static final Logger log = Logger.getLogger("app");

	/**
	 * A scanner set on one thread is visible to all, since the field is volatile; it is null until
	 * set.
	 */
	private static volatile BarcodeScanner scanner;

	/**
	 * Notify loops iterate a snapshot, so callbacks may add or remove listeners.
	 */
	private final List<BarcodeScannerListener> listeners = new CopyOnWriteArrayList<BarcodeScannerListener>();

	public static BarcodeScanner getScanner() {
		return scanner;
	}

	public static void setScanner(BarcodeScanner scanner) {
		BarcodeScanner.scanner = scanner;
	}

	public void addListener(BarcodeScannerListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(BarcodeScannerListener listener) {
		listeners.remove(listener);
	}

	/** Передает считанный код слушателям */
	protected void notifyData(String data) {
		// Only the length is logged, never the code.
		log.info("Считан штрихкод, длина " + (data == null ? 0 : data.length()));
		for (BarcodeScannerListener l : listeners) {
			// A failing listener is logged and the rest still get the event.
			try {
				l.onData(data);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}

	/** Сообщает слушателям о начале (true) и конце (false) считывания */
	protected void notifyProcess(boolean inProcess) {
		for (BarcodeScannerListener l : listeners) {
			try {
				l.scanningProcess(inProcess);
			} catch (Exception ex) {
				log.error(ex, ex);
			}
		}
	}
}
