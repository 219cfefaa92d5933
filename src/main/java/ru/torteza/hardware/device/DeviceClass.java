package ru.torteza.hardware.device;

/**
 * Класс устройства и его код для сервера.
 */
public enum DeviceClass {

	CashAcceptor(1),
	CoinAcceptor(2),
	PosPrinter(3),
	FiscalPrinter(4),
	IppPrinter(5),
	WatchDog(6),
	Modem(7),
	CardReader(8),
	Pinpad(9),
	BarcodeScanner(10),
	CoinDispenser(11),
	CashDispenser(12),
	Dispenser(13),
	CoffeeDispenser(14),
	SnackDispenser(15),
	Display(16),
	TouchScreen(17),
	FiscalController(18),
	ProximityReader(19),
	CardDispenser(20),
	PosTerminal(21);

	private final short code;

	DeviceClass(int code) {
		// Codes go to the server and are stored as short. Changing a code changes what
		// getValueByCode finds.
		this.code = (short) code;
	}

	/** @return код класса для сервера */
	public short getCode() {
		return code;
	}

	/** @return класс с кодом code или null */
	public static DeviceClass getValueByCode(int code) {
		// Linear scan over all classes; an unknown code gives null, not an exception.
		for (DeviceClass dc : values()) {
			if (dc.code == code) {
				return dc;
			}
		}
		return null;
	}
}
