package ru.torteza.hardware.device.scanner;

/**
 * Слушатель сканера штрихкода.
 */
public interface BarcodeScannerListener {

	/** Считан код */
	void onData(String data);

	/** Идет (true) или закончено (false) считывание */
	void scanningProcess(boolean inProcess);
}
