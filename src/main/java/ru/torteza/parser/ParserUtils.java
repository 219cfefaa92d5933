package ru.torteza.parser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import ru.torteza.input.model.PrefillItem;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.screen.ActionType;

/**
 * Общие части разбора форм и сценариев: чтение файла, предзаполнение и параметры платежа.
 */
public final class ParserUtils {

	private ParserUtils() {
	}

	/** Читает XML-файл описания */
	public static Element readRoot(File file) throws ParseException {
		// A directory is rejected too. A null file reports "File not found: null".
		if (file == null || !file.isFile()) {
			throw new ParseException("File not found: " + file);
		}
		try {
			Document doc = new SAXReader().read(file);
			return doc.getRootElement();
		} catch (DocumentException ex) {
			// The file name goes into the message, and the original exception stays as the cause.
			throw new ParseException("Error in " + file + ": " + ex.getMessage(), ex);
		}
	}

	/**
	 * Правила предзаполнения: {@code <prefill><item path="point.id" key="point" key-id="..." title="..." flags="0"/></prefill>};
	 * path - свойство окружения ввода, значение которого кладется в данные под ключом key (без path - сам key).
	 */
	public static void readPrefill(Element root, Map<String, PrefillItem> res) throws ParseException {
		Element prefill = root.element("prefill");
		if (prefill == null) {
			return;
		}
		for (Iterator<?> it = prefill.elementIterator("item"); it.hasNext();) {
			Element e = (Element) it.next();
			String key = e.attributeValue("key");
			// key is required even when path is given, because the data key always comes from key.
			if (key == null) {
				throw new ParseException("Prefill item without key");
			}
			String path = e.attributeValue("path");
			// A later item with the same path (or the same key, when there is no path) replaces
			// the earlier one. flags gives 0 when missing and throws when not numeric.
			res.put(path == null ? key : path, new PrefillItem(key, e.attributeValue("key-id"), e.attributeValue("title"),
					toInt(e.attributeValue("flags"), 0)));
		}
	}

	/**
	 * Параметры платежа: {@code <payment-params key="..." distribution-type="..." first-params-context="false"
	 * single-check="false" allow-return="false"/>}
	 */
	public static PaymentParams readPaymentParams(Element root) {
		Element e = root.element("payment-params");
		if (e == null) {
			return null;
		}
		PaymentParams pp = new PaymentParams();
		pp.setKey(e.attributeValue("key"));
		pp.setDistributionType(e.attributeValue("distribution-type"));
		// These attributes are not trimmed: a missing value, a blank one or " true" all give
		// false.
		pp.setFirstParamsContext(Boolean.parseBoolean(e.attributeValue("first-params-context")));
		pp.setSingleCheck(Boolean.parseBoolean(e.attributeValue("single-check")));
		pp.setAllowReturn(Boolean.parseBoolean(e.attributeValue("allow-return")));
		return pp;
	}

	public static int toInt(String s, int def) throws ParseException {
		if (s == null || s.trim().isEmpty()) {
			return def;
		}
		try {
			// Values outside int range, such as "3000000000", also throw ParseException. The
			// NumberFormatException is not kept as the cause.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			throw new ParseException("Wrong number: " + s);
		}
	}

	public static float toFloat(String s, float def) throws ParseException {
		if (s == null || s.trim().isEmpty()) {
			return def;
		}
		try {
			// A comma is read as the decimal point: "1,5" gives 1.5, while "1,000.5" becomes
			// "1.000.5" and throws.
			return Float.parseFloat(s.trim().replace(',', '.'));
		} catch (NumberFormatException ex) {
			throw new ParseException("Wrong number: " + s);
		}
	}

	/** "true" (без учета регистра) - истина, пустое значение - значение по умолчанию */
	public static boolean toBool(String s, boolean def) {
		if (s == null || s.trim().isEmpty()) {
			return def;
		}
		// Any other non-blank text, such as "yes" or "1", gives false rather than def.
		return Boolean.parseBoolean(s.trim());
	}

	/** Список через запятую без пустых элементов; null для пустого значения */
	public static List<String> toList(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		List<String> res = new ArrayList<String>();
		// " a, ,b ," gives [a, b]. A value made only of commas gives an empty list, not null.
		for (String part : s.split(",")) {
			if (!part.trim().isEmpty()) {
				res.add(part.trim());
			}
		}
		return res;
	}

	/** Обязательный атрибут */
	public static String required(Element e, String name) throws ParseException {
		String v = e.attributeValue(name);
		if (v == null || v.trim().isEmpty()) {
			throw new ParseException("Element <" + e.getName() + "> without attribute " + name);
		}
		// The value is returned untrimmed. A whitespace-only value counts as missing.
		return v;
	}

	/**
	 * Имя действия: известные действия экранов ({@link ActionType}) приводятся к имени константы
	 * ("next" - "Next"), остальные остаются как записаны. Так записываются действия сценариев и
	 * правил событий: экран передает слушателю известное действие под именем константы. Кнопки
	 * форм хранятся под действием как записано (см. {@link ScreenParser}).
	 */
	public static String actionName(String action) {
		if (action == null) {
			return null;
		}
		// The first constant whose is() matches wins. Unmatched actions come back trimmed, and
		// null stays null.
		for (ActionType at : ActionType.values()) {
			if (at.is(action.trim())) {
				return at.name();
			}
		}
		return action.trim();
	}
}
