package ru.torteza.hdw.dev.cpd;

import java.io.IOException;

import ru.torteza.storage.cash.Store;

/**
 * Модуль выдачи наличных устройства (диспенсера): кассеты и выдача из них.
 */
public interface CashOutModule {

	/** Хранилище кассет устройства */
	Store getStore();

	/**
	 * Выдает count купюр из кассеты box.
	 *
	 * @return сколько купюр выдано
	 */
	int dispense(int box, int count) throws IOException;
}
