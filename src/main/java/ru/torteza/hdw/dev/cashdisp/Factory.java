package ru.torteza.hdw.dev.cashdisp;

import ru.torteza.io.serial.SerialPort;

/**
 * Создаёт драйвер диспенсера купюр по имени типа (имя DeviceType в нижнем регистре).
 */
public final class Factory {

	private Factory() {
	}

	/**
	 * @param name    тип диспенсера ("cdmstub")
	 * @param port    порт
	 * @param dataDir папка данных (содержимое кассет)
	 * @param log     журнал драйвера
	 * @throws IllegalArgumentException для неизвестного типа
	 */
	public static CashDispenserDriver createBill(String name, SerialPort port, String dataDir, org.slf4j.Logger log) {
		// The match is exact and case-sensitive, unlike the barcode factory, so "CdmStub" is
		// rejected.
		if ("cdmstub".equals(name)) {
			// dataDir is where the cassette contents are kept.
			return new CdmStub(port, dataDir, log);
		}
		throw new IllegalArgumentException("Unknown cash dispenser " + name);
	}
}
