package i18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Сообщения программы на языке локали.
 * <p>
 * Сообщения лежат в папке {@link #message} (resources/i18n/ домашней папки) в файлах
 * {@code messages.properties} (общие), {@code messages_<язык>.properties} и
 * {@code messages_<язык>_<страна>.properties} в кодировке UTF-8. Если задана папка оформления
 * меню {@link #styleMessage}, её файлы с теми же именами перекрывают общие. Для ключа без
 * сообщения возвращается сам ключ (или переданное значение по умолчанию), а слушатель
 * {@link NoMessageListener} получает этот ключ.
 */
public class B {

	private static final Logger log = Logger.getLogger(B.class);

	private static final String BASE_NAME = "messages";

	/** Папка с файлами сообщений. */
	public static File message;

	/** Папка с сообщениями оформления меню, перекрывает {@link #message}; может быть null. */
	public static File styleMessage;

	/** Локаль сообщений журнала ({@link #log(String)}). */
	public static Locale logLocale;

	/** Локаль сообщений без явной локали. */
	private static Locale locale;

	private static NoMessageListener noMessageListener;

	/** Загруженные сообщения: ключ - папки и локаль. */
	private static final Map<String, Properties> cache = new HashMap<>();

	private B() {
	}

	public static synchronized void setLocale(Locale newLocale) {
		locale = newLocale;
	}

	public static synchronized Locale getLocale() {
		// Without a set locale the JVM default is read on every call, so a later Locale.setDefault
		// takes effect here.
		return locale != null ? locale : Locale.getDefault();
	}

	public static synchronized void setNoMessageListener(NoMessageListener listener) {
		noMessageListener = listener;
	}

	/**
	 * Сообщение на текущей локали.
	 */
	public static String get(String key) {
		return get(key, null);
	}

	/**
	 * Сообщение на локали; null - текущая локаль. Для ключа без сообщения возвращает ключ.
	 */
	public static String get(String key, Locale loc) {
		String value = find(key, loc);
		if (value == null) {
			NoMessageListener listener;
			// Only reading the listener is locked. It runs outside the lock, so its code never
			// blocks other threads' lookups.
			synchronized (B.class) {
				listener = noMessageListener;
			}
			if (listener != null) {
				try {
					listener.noMessage(key);
				} catch (Exception ex) {
					log.debug(ex, ex);
				}
			}
			// A missing key comes back as itself. A null key is never looked up, so it returns
			// null after the listener is told.
			return key;
		}
		return value;
	}

	/**
	 * Сообщение на локали; для ключа без сообщения возвращает defaultValue.
	 */
	public static String get(String key, Locale loc, String defaultValue) {
		String value = find(key, loc);
		return value != null ? value : defaultValue;
	}

	/**
	 * Сообщение для журнала, на локали {@link #logLocale}.
	 */
	public static String log(String key) {
		return get(key, logLocale);
	}

	private static String find(String key, Locale loc) {
		if (key == null) {
			return null;
		}
		Properties p = messages(loc != null ? loc : getLocale());
		return p.getProperty(key);
	}

	private static synchronized Properties messages(Locale loc) {
		// Both folders are read once, so the cache key and the files loaded for it refer to the
		// same pair.
		File dir = message;
		File style = styleMessage;
		// Entries are never removed. A file edited after its first load is not reread, while a new
		// folder or locale gives a new key.
		String cacheKey = dir + "|" + style + "|" + loc;
		Properties p = cache.get(cacheKey);
		if (p == null) {
			p = new Properties();
			// от общих к частным: более частный файл перекрывает ключи общего
			for (String name : fileNames(loc)) {
				load(p, dir, name);
				// At each level the style file is loaded right after the general one, so it wins
				// at that level. A more specific general file such as messages_ru still overrides
				// the style's messages.properties.
				if (style != null) {
					load(p, style, name);
				}
			}
			cache.put(cacheKey, p);
		}
		return p;
	}

	private static List<String> fileNames(Locale loc) {
		List<String> names = new ArrayList<>();
		names.add(BASE_NAME + ".properties");
		if (loc != null && !loc.getLanguage().isEmpty()) {
			names.add(BASE_NAME + "_" + loc.getLanguage() + ".properties");
			if (!loc.getCountry().isEmpty()) {
				names.add(BASE_NAME + "_" + loc.getLanguage() + "_" + loc.getCountry() + ".properties");
			}
		}
		return names;
	}

	private static void load(Properties p, File dir, String name) {
		if (dir == null) {
			return;
		}
		File f = new File(dir, name);
		if (!f.isFile()) {
			return;
		}
		try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
			p.load(r);
		} catch (Exception ex) {
			log.error("Ошибка чтения файла сообщений " + f + ": " + ex.getMessage());
		}
	}
}
