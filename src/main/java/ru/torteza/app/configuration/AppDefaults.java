package ru.torteza.app.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Настройки программы по умолчанию из файла {@code defaults.properties} домашней папки
 * (UTF-8). Файл читается один раз, при первом обращении; без файла все настройки берут
 * значения по умолчанию, переданные вызывающим кодом.
 */
public class AppDefaults {

	private static final Logger log = Logger.getLogger(AppDefaults.class);

	public static final String FILE_NAME = "defaults.properties";

	/** Локаль сообщений журнала (например ru или en_US). */
	public static final String LOG_LOCALE = "log.locale";
	/** Префиксы отрицательного баланса в ответе USSD, через запятую. */
	public static final String MINUS_PREFIXES = "ussd.minus.prefixes";
	/** Не показывать экран согласия на SMS-рассылку. */
	public static final String SUPPRESS_IMPLICIT_CONFIRM = "Provider.mobile.suppress-implicit-confirm";
	/** Параметры чекового принтера по умолчанию (если их нет в configuration.xml). */
	public static final String POS_LEFT_MARGIN = "printer.pos.left-margin";
	public static final String POS_WIDTH = "printer.pos.width";
	public static final String POS_SCROLL = "printer.pos.scroll";
	public static final String POS_SPAN = "printer.pos.span";
	public static final String POS_FONT_SIZE = "printer.pos.font-size";

	/**
	 * Created once under the synchronized getInstance. The file is never reread during the
	 * process.
	 */
	private static AppDefaults instance;

	private final Properties properties = new Properties();

	/**
	 * A missing or unreadable file is only logged, so every getter falls back to its default.
	 */
	private AppDefaults(File file) {
		if (file.isFile()) {
			try (Reader r = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
				properties.load(r);
				log.info("Прочитаны настройки по умолчанию: " + file + ", " + properties.size() + " шт.");
			} catch (Exception ex) {
				log.error("Ошибка чтения настроек по умолчанию " + file + ": " + ex.getMessage());
			}
		} else {
			log.info("Нет файла настроек по умолчанию " + file);
		}
	}

	public static synchronized AppDefaults getInstance() {
		if (instance == null) {
			instance = new AppDefaults(new File(PathUtils.getAppHome(), FILE_NAME));
		}
		return instance;
	}

	/**
	 * @return значение или null, если настройки нет
	 */
	public String getProperty(String key) {
		return getProperty(key, null);
	}

	/**
	 * @return значение без пробелов по краям или def, если настройки нет
	 */
	public String getProperty(String key, String def) {
		if (key == null) {
			return def;
		}
		String value = properties.getProperty(key);
		// Values are trimmed, so a whitespace-only value becomes "" rather than def.
		return value != null ? value.trim() : def;
	}

	public String getStringValue(String key) {
		return getProperty(key, null);
	}

	public String getStringValue(String key, String def) {
		return getProperty(key, def);
	}

	/**
	 * @return true/false из значения true, yes, 1 (иначе false) или def, если настройки нет
	 */
	public boolean getBooleanProperty(String key, boolean def) {
		String value = getProperty(key, null);
		// An empty value counts as absent and yields def.
		if (value == null || value.isEmpty()) {
			return def;
		}
		// "true" and "yes" match in any case; "1" must match exactly. Any other value, e.g. "on",
		// gives false, not def.
		return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
	}

	/**
	 * @return целое значение или null, если настройки нет или она не число
	 */
	public Integer getIntegerValue(String key) {
		String value = getProperty(key, null);
		if (value == null || value.isEmpty()) {
			return null;
		}
		try {
			// Values such as "10.5" or ones outside int range are logged and treated as absent.
			return Integer.valueOf(value);
		} catch (NumberFormatException ex) {
			log.error("Настройка " + key + " не число: " + value);
			return null;
		}
	}

	/**
	 * @return целое значение или def, если настройки нет или она не число
	 */
	public int getIntegerValue(String key, int def) {
		Integer value = getIntegerValue(key);
		return value != null ? value : def;
	}

	/**
	 * @return локаль сообщений журнала, по умолчанию - локаль системы
	 */
	public Locale getLogLocale() {
		String value = getProperty(LOG_LOCALE, null);
		if (value == null || value.isEmpty()) {
			return Locale.getDefault();
		}
		// "en_US" and "en-US" both give language en and country US. Any third part is ignored.
		String[] parts = value.split("[_-]");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * @return префиксы отрицательного баланса (в нижнем регистре) или пустой массив
	 */
	public String[] getMinusPrefixes() {
		String value = getProperty(MINUS_PREFIXES, null);
		List<String> list = new ArrayList<>();
		if (value != null) {
			for (String s : value.split(",")) {
				if (!s.trim().isEmpty()) {
					// Entries are trimmed, lowercased and blanks dropped: "-, MINUS ," gives ["-",
					// "minus"].
					list.add(s.trim().toLowerCase());
				}
			}
		}
		return list.toArray(new String[0]);
	}

	public boolean isSuppressImplictConfirm() {
		return getBooleanProperty(SUPPRESS_IMPLICIT_CONFIRM, false);
	}

	public int getPosPrinterLeftMargin() {
		// Defaults used when a key is absent or not a number: margin 0, width 42, scroll 5, span
		// 0, font size 10.
		return getIntegerValue(POS_LEFT_MARGIN, 0);
	}

	public int getPosPrinterPrintWidth() {
		return getIntegerValue(POS_WIDTH, 42);
	}

	public int getPosPrinterScroll() {
		return getIntegerValue(POS_SCROLL, 5);
	}

	public int getPosPrinterSpan() {
		return getIntegerValue(POS_SPAN, 0);
	}

	public int getPosPrinterFontSize() {
		return getIntegerValue(POS_FONT_SIZE, 10);
	}
}
