package ru.torteza.update.updater;

import java.io.File;
import java.io.IOException;

import ru.torteza.update.updater.exceptions.InvalidStoreException;

/**
 * Хранилище обновлений. В корне хранилища лежат list.xml - список файлов обновления с их
 * CRC32 и размерами, list.crc - CRC32 файла list.xml десятичным числом, и сами файлы по путям
 * относительно корня.
 */
public interface UpdateStore {

	/** Имя списка файлов обновления */
	String LIST = "list.xml";
	/** Имя файла с CRC32 списка */
	String LIST_CRC = "list.crc";

	/**
	 * Загружает файл хранилища; если у элемента задан CRC, содержимое проверяется.
	 *
	 * @param item     файл хранилища
	 * @param file     куда сохранить
	 * @param listener слушатель хода загрузки или null
	 * @param metric   учет загруженного или null
	 * @throws RemoteFileNotFoundException файла нет в хранилище
	 * @throws IOException                 ошибка загрузки
	 * @throws InvalidStoreException       CRC загруженного файла не совпадает
	 */
	void download(UpdateItem item, File file, StateListener listener, UpdateMetric metric)
			throws IOException, InvalidStoreException;
}
