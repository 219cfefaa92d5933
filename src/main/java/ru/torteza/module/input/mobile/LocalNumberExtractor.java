/*
 * Reads per-city rules from capacity-local.xml in the application home and applies them to phone
 * numbers. getLocalMask returns a city's mask and getLengthByMask counts its '*' positions.
 * getElements builds the city's rewrite rules, and convertNumber applies the first rule whose
 * pattern matches the whole number. Each call parses the file anew, and any failure, from a
 * missing file to a parse error, returns null instead of throwing.
 */
package ru.torteza.module.input.mobile;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import ru.torteza.system.util.PathUtils;

public class LocalNumberExtractor {

	public static String getLocalMask(String cityCode) {
		if (cityCode == null || cityCode.isEmpty()) {
			return null;
		}
		// кавычка в коде города нарушила бы XPath-выражение
		if (cityCode.indexOf('\'') >= 0) {
			return null;
		}

		File file = new File(PathUtils.getAppHome()+ File.separator + "capacity-local.xml");
		if (!file.exists() || !file.canRead()) {
			return null;
		}

		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(file);

			// Takes the split attribute of the first matching i element. If that attribute is
			// absent, XPath string conversion gives an empty string, not null.
			Node node = document.selectSingleNode("//split/i[@code='" + cityCode + "']");
			if (node == null) {
				return null;
			}
			return node.valueOf("@split");
		}
		catch(Exception ex) {
			Logger.getLogger("pay").error("Не могу прочитать файл локальных емкостей", ex);
			return null;
		}
	}

	/**
	 * Only '*' characters count, so the mask "***-**" gives 5.
	 */
	public static int getLengthByMask(String mask) {
		if (mask == null || mask.isEmpty()) {
			return 0;
		}

		int count = 0;
		for (int i = 0; i < mask.length(); i++) {
			if (mask.charAt(i) == '*') {
				count++;
			}
		}

		return count;
	}

	public static LocalCapacityElement[] getElements(String cityCode) {
		if (cityCode == null || cityCode.isEmpty()) {
			return null;
		}
		// кавычка в коде города нарушила бы XPath-выражение
		if (cityCode.indexOf('\'') >= 0) {
			return null;
		}

		File file = new File(PathUtils.getAppHome()+ File.separator + "capacity-local.xml");
		if (!file.exists() || !file.canRead()) {
			return null;
		}

		try {
			SAXReader reader = new SAXReader();
			Document document = reader.read(file);

			List list = document.selectNodes("//rule/i[@code='" + cityCode + "']");

			if (list == null || list.isEmpty()) {
				return null;
			}

			List<LocalCapacityElement> res = new LinkedList<LocalCapacityElement>();

			for (Object obj : list) {
				Element el = (Element)obj;
				try {
					// A rule whose p attribute is missing or not a valid short is skipped without
					// logging. The returned array can therefore be empty even when matching nodes
					// exist.
					res.add(new LocalCapacityElement(Short.parseShort(el.valueOf("@p")), el.valueOf("@regex"), el.valueOf("@replace"), el.valueOf("@value") ));
				}
				catch(Exception ex) {
				}
			}

			return res.toArray(new LocalCapacityElement[res.size()]);
		}
		catch(Exception ex) {
			Logger.getLogger("pay").error("Не могу прочитать файл локальных емкостей", ex);
			return null;
		}
	}

	public static String convertNumber(String number, LocalCapacityElement[] lces) {
		if (number == null || number.isEmpty() || lces == null|| lces.length == 0) {
			return number;
		}

		for (LocalCapacityElement lce : lces) {
			// Rules are tried in array order, and the first full match wins, because
			// String.matches anchors the pattern to the whole number. replaceAll then rewrites the
			// number, and the replace value may use $1-style group references.
			if (number.matches(lce.getValidateRegex())) {
				String newNumber = number.replaceAll(lce.getReplaceRegex(), lce.getReplaceValue());
				return newNumber;
			}
		}

		return number;
	}
}
