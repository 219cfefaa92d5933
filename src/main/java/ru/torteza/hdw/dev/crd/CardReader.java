package ru.torteza.hdw.dev.crd;

import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Картридер. Пока устройство включено (enableDevice), изменения положения карты сообщаются
 * слушателю.
 */
public interface CardReader {

	/** карты нет */
	int CARD_NONE = 0;
	/** карта в губах картридера (вставляется или выдана) */
	int CARD_AT_GATE = 1;
	/** карта внутри, можно читать */
	int CARD_INSIDE = 2;

	/**
	 * The listener receives position changes as CARD_* codes until disableDevice is called.
	 */
	void enableDevice(CardStateListener listener);

	void disableDevice();

	/**
	 * True between enableDevice and disableDevice.
	 */
	boolean isEnabled();

	/** Текущее положение карты */
	int getCardState();

	/** Выдать карту клиенту */
	void ejectCard() throws CardReaderException;

	/** Забрать карту в накопитель устройства (карта задержана) */
	void retainCard() throws CardReaderException;

	/** Освободить устройство */
	void release();

	/** Чтение магнитной полосы, null - не поддерживается */
	MagneticApi getMagneticApi();

	/**
	 * Listeners receive model, serial and firmware data as the driver reports it.
	 */
	void addDeviceInfoListener(DeviceInfoListener listener);

	/**
	 * Listeners receive the state codes of the device.
	 */
	void addStateListener(DeviceStateListener listener);
}
