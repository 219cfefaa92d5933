package ru.torteza.hardware.device;

/**
 * Тип (драйвер) устройства. Имя константы - значение атрибута {@code driver} элементов
 * configuration.xml. Типы с суффиксом Stub - стенды устройств (stubs/), которыми управляют через
 * файл {@code control} домашней папки.
 */
public enum DeviceType {

	/** купюроприёмник-стенд */
	ValidatorStub(DeviceClass.CashAcceptor),
	/** второй купюроприёмник-стенд (то же поведение) */
	ValidatorStub2(DeviceClass.CashAcceptor),
	/** купюроприёмник без наличных: ничего не принимает */
	ValidatorCashless(DeviceClass.CashAcceptor),
	/** монетоприёмник-стенд */
	CoinAcceptorStub(DeviceClass.CoinAcceptor),
	/** хоппер-стенд */
	HopperStub(DeviceClass.CoinDispenser),
	/** диспенсер купюр-стенд */
	CdmStub(DeviceClass.CashDispenser),
	/** принтер чеков-стенд */
	PosPrinterStub(DeviceClass.PosPrinter),
	/** фискальный регистратор-стенд */
	FiscalPrinterStub(DeviceClass.FiscalPrinter),
	/** фискальный регистратор leokas-стенд (отчёты и закрытие смены по расписанию) */
	LeoKkmStub(DeviceClass.FiscalPrinter),
	/** сторожевой таймер-стенд */
	WatchDogStub(DeviceClass.WatchDog),
	/** сканер штрихкода-стенд */
	BarcodeScannerStub(DeviceClass.BarcodeScanner),
	/** пинпад-стенд */
	PinpadStub(DeviceClass.Pinpad),
	/** фискальный контроллер-стенд */
	FiscalControllerStub(DeviceClass.FiscalController),
	/** pos-терминал-стенд */
	PosStub(DeviceClass.PosTerminal),
	/** диспенсер карт-стенд */
	CardDispenserStub(DeviceClass.CardDispenser),
	GenericModem(DeviceClass.Modem),
	RosanProximityReader(DeviceClass.ProximityReader),
	SimpleCoffeeMachine(DeviceClass.CoffeeDispenser),
	SimpleSnackMachine(DeviceClass.SnackDispenser),
	TouchScreen(DeviceClass.TouchScreen);

	private final DeviceClass deviceClass;

	DeviceType(DeviceClass deviceClass) {
		// Several types can share one device class, e.g. three cash acceptors, so the class alone
		// does not identify the driver.
		this.deviceClass = deviceClass;
	}

	public DeviceClass getDeviceClass() {
		return deviceClass;
	}

	/** @return имя типа (как в configuration.xml) */
	public String getName() {
		// The constant name is what configuration.xml refers to. Renaming a constant breaks
		// configurations that use the old name.
		return name();
	}
}
