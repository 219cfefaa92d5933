package ru.torteza.cash.currency;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.SystemProp;
import ru.torteza.system.util.PathUtils;

/**
 * Курсы валют услуг к валюте системы. Курсы лежат в файле {@code currency/rates.properties}
 * домашней папки: {@code <код валюты>=<курс>} или, для отдельной услуги,
 * {@code <код валюты>.<номер услуги>=<курс>}. Файл перечитывается при изменении.
 */
public final class CurrencyUtil {

	private static final Logger log = Logger.getLogger(CurrencyUtil.class);

	private static Properties rates = new Properties();
	private static long loaded;

	private CurrencyUtil() {
	}

	/**
	 * @param currencyCode валюта услуги
	 * @param serviceId    номер услуги
	 * @return курс (сколько единиц валюты системы за единицу валюты услуги); 1 для валюты системы,
	 * null если валюта не задана или курс неизвестен
	 */
	public static Double getRate(String currencyCode, Number serviceId) {
		if (currencyCode == null || currencyCode.trim().isEmpty()) {
			return null;
		}
		// Compared ignoring case, while property keys are matched exactly.
		if (currencyCode.equalsIgnoreCase(SystemProp.getCurrency())) {
			return 1d;
		}
		Properties p = load();
		// A service rate wins over the currency rate: USD.12 is tried before USD. The key uses the
		// id's toString, so a Double 12.0 looks up USD.12.0.
		String value = serviceId == null ? null : p.getProperty(currencyCode + "." + serviceId);
		if (value == null) {
			value = p.getProperty(currencyCode);
		}
		if (value == null) {
			return null;
		}
		try {
			return Double.valueOf(value.trim());
		} catch (NumberFormatException ex) {
			log.error("Неверный курс " + currencyCode + ": " + value);
			return null;
		}
	}

	private static synchronized Properties load() {
		File file = new File(PathUtils.getAppHome() + "/currency/rates.properties");
		// lastModified is 0 for a missing file, the same as the start value, so no file means
		// empty rates; deleting the file later reloads them as empty.
		if (file.lastModified() != loaded) {
			Properties p = new Properties();
			if (file.isFile()) {
				try (InputStream in = new FileInputStream(file)) {
					p.load(in);
				} catch (Exception ex) {
					// Keys read before the error are kept, and the file is not read again until it
					// changes.
					log.error("Ошибка чтения курсов " + file, ex);
				}
			}
			rates = p;
			loaded = file.lastModified();
		}
		return rates;
	}
}
