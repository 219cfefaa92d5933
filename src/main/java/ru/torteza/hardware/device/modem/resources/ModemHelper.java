package ru.torteza.hardware.device.modem.resources;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.system.util.PathUtils;

/**
 * Справочник USSD-запросов операторов и особенностей модемов: resources/modem/operators.properties
 * домашней папки. Ключи: &lt;код оператора&gt;.balance, &lt;код&gt;.phone (или по имени оператора в
 * нижнем регистре), ussd.modify.vendors и pdu.vendors (производители через запятую).
 */
public class ModemHelper {

	private static final Logger log = Logger.getLogger("modem");

	private ModemHelper() {
	}

	/**
	 * The file is read again on every call, so edits apply to the next lookup. A missing or
	 * unreadable file gives empty properties, and then every lookup returns null.
	 */
	private static Properties load() {
		Properties p = new Properties();
		File f = new File(PathUtils.getAppHome() + File.separator + "resources" + File.separator + "modem", "operators.properties");
		if (f.isFile()) {
			// Read as UTF-8 through a Reader, so keys made from Cyrillic operator names load
			// correctly.
			try (Reader r = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException ex) {
				log.error("Не удалось прочитать " + f, ex);
			}
		} else {
			log.warn("Нет справочника операторов " + f);
		}
		return p;
	}

	private static String lookup(int operId, String operName, String key) {
		Properties p = load();
		String v = p.getProperty(operId + "." + key);
		// The numeric operator code wins. The trimmed, lowercased name is tried only when the code
		// has no entry.
		if (v == null && operName != null) {
			v = p.getProperty(operName.trim().toLowerCase() + "." + key);
		}
		return v == null ? null : v.trim();
	}

	/**
	 * USSD-запрос баланса оператора.
	 *
	 * @return запрос; пустая строка - баланс у оператора не запрашивается; null - оператор неизвестен
	 */
	public static String getUssdRequest(int operId, String operName) {
		return lookup(operId, operName, "balance");
	}

	/** USSD-запрос номера телефона, null - неизвестен */
	public static String getUssdPhoneRequest(int operId, String operName) {
		String v = lookup(operId, operName, "phone");
		return v == null || v.isEmpty() ? null : v;
	}

	/** Модему производителя vendor нужна замена первой '*' на '#' в USSD-запросе */
	public static boolean isUssdModifyNeeded(String vendor) {
		return isVendorIn("ussd.modify.vendors", vendor);
	}

	/** Модем производителя vendor принимает USSD только в PDU */
	public static boolean isPDURequire(String vendor) {
		return isVendorIn("pdu.vendors", vendor);
	}

	private static boolean isVendorIn(String key, String vendor) {
		if (vendor == null) {
			return false;
		}
		String v = vendor.toLowerCase();
		for (String s : load().getProperty(key, "").split(",")) {
			// Case-insensitive substring match: an entry "abc" matches the vendor "ABC Modem".
			// Blank entries from stray commas are skipped.
			if (!s.trim().isEmpty() && v.contains(s.trim().toLowerCase())) {
				return true;
			}
		}
		return false;
	}
}
