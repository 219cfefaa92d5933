package ru.torteza.hdw.dev.cashdisp;

import java.util.List;

import ru.torteza.hdw.dev.cpd.CashOutModule;
import ru.torteza.hdw.handling.DeviceInfoListener;
import ru.torteza.hdw.handling.DeviceProblemListener;
import ru.torteza.hdw.handling.DeviceStateListener;

/**
 * Драйвер диспенсера купюр: модуль выдачи с хранилищем кассет, слушатели и рабочие потоки.
 */
public interface CashDispenserDriver {

	/**
	 * Gives both the cassette store and dispensing from the cassettes.
	 */
	CashOutModule getCashOutModule();

	void addBoxStateListener(BoxStateListener l);

	void addDeviceInfoListener(DeviceInfoListener l);

	void addStateListener(DeviceStateListener l);

	/**
	 * Problem messages come with the id of the device that reported them.
	 */
	void addDeviceProblemListener(DeviceProblemListener l);

	/** @return потоки драйвера, которые запускает приложение */
	List<Thread> getThreads();
}
