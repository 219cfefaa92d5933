package ru.torteza.hardware.device.scanner;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;

/**
 * Сканер штрихкода со своим потоком обслуживания устройства (run).
 */
public abstract class BaseBarcodeScanner extends BarcodeScanner implements Runnable {

	protected final BarcodeScannerOptions options;
	private final DeviceInfoListener infoListener;

	protected BaseBarcodeScanner(BarcodeScannerOptions options, DeviceInfoListener infoListener) {
		// Null options fall back to defaults.
		this.options = options == null ? new BarcodeScannerOptions() : options;
		this.infoListener = infoListener;
	}

	/** Сообщает информацию об устройстве */
	protected void notifyInfo(DeviceInfo info) {
		if (infoListener != null && info != null) {
			infoListener.onDeviceInfo(info);
		}
	}

	/**
	 * Разбор строки, полученной от устройства: без концевых пробелов и символов конца строки;
	 * короче минимальной длины - не код.
	 *
	 * @return код или null
	 */
	protected String parse(String raw) {
		if (raw == null) {
			return null;
		}
		// Both ends are trimmed: " 123\r\n" gives "123", which is rejected at the default minimum
		// of 4.
		String code = raw.trim();
		return code.length() < options.getMinLength() ? null : code;
	}

	/** Считанная строка устройства: разбор и передача кода слушателям */
	protected void onRaw(String raw) {
		// Both process calls fire even for a rejected string, and the end is signalled before the
		// code is delivered.
		notifyProcess(true);
		String code = parse(raw);
		notifyProcess(false);
		if (code != null) {
			notifyData(code);
		}
	}
}
