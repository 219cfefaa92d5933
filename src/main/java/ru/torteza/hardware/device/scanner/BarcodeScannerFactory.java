package ru.torteza.hardware.device.scanner;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.io.serial.SerialPort;

/**
 * Создание сканеров штрихкода.
 */
public class BarcodeScannerFactory {

	private static final Logger log = Logger.getLogger("app");

	private BarcodeScannerFactory() {
	}

	/** Сканер на последовательном порту; его поток (run) запускает приложение */
	public static BaseBarcodeScanner createSerialScanner(DeviceType type, SerialPort port, BarcodeScannerOptions options,
			DeviceInfoListener listener) {
		// A missing type or port yields null, not an exception.
		if (type == null || port == null) {
			log.error("Не задан тип или порт сканера штрихкода");
			return null;
		}
		log.info("Создаю сканер штрихкода " + type + " на " + port.getName());
		return new SerialBarcodeScanner(type, port, options, listener);
	}

	/** Сканер в режиме клавиатуры */
	public static BarcodeScanner createKeyboardScanner(BarcodeScannerOptions options, DeviceInfoListener listener) {
		log.info("Создаю сканер штрихкода в режиме клавиатуры");
		KeyboardBarcodeScanner scanner = new KeyboardBarcodeScanner(options, listener);
		// run is queued on the AWT event thread, and keys are not intercepted until it executes.
		EventQueue.invokeLater(scanner);
		return scanner;
	}

	/** Сканер - устройство ввода событий ОС, port - имя устройства ввода */
	public static BarcodeScanner createKeyboardEventScanner(DeviceType type, SerialPort port, DeviceInfoListener listener) {
		if (type == null || port == null) {
			log.error("Не задан тип или устройство ввода сканера штрихкода");
			return null;
		}
		log.info("Создаю сканер штрихкода " + type + ", устройство ввода " + port.getName());
		// There is no options parameter, so this scanner always gets defaults.
		InputEventBarcodeScanner scanner = new InputEventBarcodeScanner(type, port, new BarcodeScannerOptions(), listener);
		Thread t = new Thread(scanner, "BarcodeScannerEvents");
		// The thread is a daemon, so the reader thread does not keep the JVM alive on exit.
		t.setDaemon(true);
		t.start();
		return scanner;
	}

	/** Сканер-заглушка, когда сканер не настроен */
	public static BarcodeScanner createScannerStub(DeviceInfoListener listener) {
		log.info("Сканер штрихкода не настроен");
		// listener is not passed on, so the stub never reports device info.
		return new VoidBarcodeScanner();
	}
}
