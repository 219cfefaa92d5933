package ru.torteza.app.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Серийные номера устройств, заданные вручную в файле {@code serial-numbers.properties}
 * домашней папки: ключ - тип устройства ({@link SerialNumbersStore.Type}), значение - номер.
 * Без файла хранилище пустое.
 */
public class ConfigurationSN {

	private static final Logger log = Logger.getLogger(ConfigurationSN.class);

	public static final String FILE_NAME = "serial-numbers.properties";

	/**
	 * One instance per process; the file is read once, on the first getInstance.
	 */
	private static ConfigurationSN instance;

	private final SerialNumbersStore store;

	private ConfigurationSN() {
		store = new SerialNumbersStore();
		File f = new File(PathUtils.getAppHome(), FILE_NAME);
		if (f.isFile()) {
			Properties p = new Properties();
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (Exception ex) {
				// A read error is only logged. The loop below still runs over whatever p holds.
				log.error("Ошибка чтения файла серийных номеров " + f + ": " + ex.getMessage());
			}
			for (SerialNumbersStore.Type type : SerialNumbersStore.Type.values()) {
				// Keys are the exact enum constant names. Other keys are ignored, and blank values
				// are skipped; values are trimmed.
				String value = p.getProperty(type.name());
				if (value != null && !value.trim().isEmpty()) {
					store.getNumbers().put(type, value.trim());
				}
			}
		}
		log.info("Серийные номера: " + store);
	}

	public static synchronized ConfigurationSN getInstance() {
		if (instance == null) {
			instance = new ConfigurationSN();
		}
		return instance;
	}

	public SerialNumbersStore getStore() {
		return store;
	}
}
