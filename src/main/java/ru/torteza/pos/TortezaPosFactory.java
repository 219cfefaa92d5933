package ru.torteza.pos;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Создание драйвера pos-терминала по файлу настроек resources/dev/pos/config.properties.
 * Ключи: type (тип терминала, PosStub), terminal-id, merchant, events (true - терминал сообщает
 * события), timeout (ожидание карты и PIN, сек), closeday.time (HH:mm автоматического закрытия
 * дня, пусто - нет).
 */
public class TortezaPosFactory {

	private TortezaPosFactory() {
	}

	/**
	 * @param config файл настроек
	 * @param dataDir каталог данных терминала
	 */
	public static TortezaPosDriver create(File config, File dataDir) throws TortezaPosException {
		Properties p = new Properties();
		// The stream is closed even if loading fails; any read error becomes a
		// TortezaPosException.
		try (InputStream in = new FileInputStream(config)) {
			p.load(in);
		} catch (IOException ex) {
			throw new TortezaPosException("Can't read " + config, ex);
		}
		// A missing type means PosStub; any other type is rejected.
		String type = p.getProperty("type", "PosStub").trim();
		if (!"PosStub".equals(type)) {
			throw new TortezaPosException("Unknown POS terminal type: " + type);
		}
		// An existing data folder is reused; a missing one is created with its parents.
		if (!dataDir.isDirectory() && !dataDir.mkdirs()) {
			throw new TortezaPosException("Can't create " + dataDir);
		}
		return new PosTerminalStub(p, dataDir);
	}
}
