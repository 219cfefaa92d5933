package ru.torteza.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import ru.torteza.input.model.Data;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.field.barcode.BarcodeParser;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.checkbox.CheckBoxField;
import ru.torteza.input.model.field.numeric.NumericField;
import ru.torteza.input.model.field.numeric.Range;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.selector.custom.RedirectCustomData;
import ru.torteza.input.model.field.selector.custom.SequenceCustomData;
import ru.torteza.input.model.field.text.DigitalFilter;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.NumericExternalValidator;
import ru.torteza.input.model.field.text.NumericRangeValidator;
import ru.torteza.input.model.field.text.RegexFormatter;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.SimpleFormatter;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.field.text.VoidFilter;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.EventRule;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;

/**
 * Разбор экранов и полей, общий для форм и сценариев.
 * <p>
 * Экран - элемент {@code <screen>} (экран ввода), {@code <info>} (информационный: атрибуты info,
 * image, key), {@code <confirm>} (подтверждение) или {@code <sum>} (внесение денег) с атрибутами
 * id, type (тип экрана GUI, по умолчанию имя элемента, для screen - "uni"), decor, title,
 * title-id, title-attr, subtitle, icon, style-class, sound. Вложенные элементы:
 * <ul>
 * <li>{@code <button action="Next" title="..." enable="true"/>} - кнопки экрана, ключ кнопки - действие
 * как записано ("prev" остается "prev"); экран без кнопок получает кнопки по умолчанию;</li>
 * <li>поля {@code <text>}, {@code <numeric>}, {@code <selector>}, {@code <checkbox>};</li>
 * <li>{@code <barcode regex="..." separator="|" on-success="next" disable-next="false"
 * show-error="true">} с {@code <value key="..." name="..." title="..."/>};</li>
 * <li>{@code <event code="0" action="Next"/>} - правила внешних событий.</li>
 * </ul>
 * Общие атрибуты полей: id, title, help, message, value, read-only, flags.
 */
public final class ScreenParser {

	/** кнопки экрана ввода формы по умолчанию */
	public static final List<String> DEFAULT_BUTTONS = Arrays.asList("Prev", "Exit", "Next");
	/** кнопки экрана внесения денег по умолчанию */
	public static final List<String> DEFAULT_SUM_BUTTONS = Arrays.asList("Prev", "Exit", "Next", "Cbc", "Commission");

	/**
	 * Used when layouts is missing or blank. A value made only of commas gives an empty layout
	 * list instead.
	 */
	private static final List<String> DEFAULT_LAYOUTS = Arrays.asList("ru", "en", "symb");

	private ScreenParser() {
	}

	/** Элемент описывает экран */
	public static boolean isScreen(Element e) {
		String n = e.getName();
		// Only these four names are screens. Other children, such as element, are skipped by
		// readSequence.
		return "screen".equals(n) || "info".equals(n) || "confirm".equals(n) || "sum".equals(n);
	}

	/**
	 * Последовательность экранов: фиксированные элементы {@code <element>} и экраны (кроме
	 * {@code <sum>}) в порядке описания.
	 */
	public static ScreenSequence readSequence(Element parent) throws ParseException {
		List<ScreenDescription> screens = new ArrayList<ScreenDescription>();
		for (Element e : children(parent, null)) {
			// Sum screens are left out of sequences. Every kept screen that has no button elements
			// gets DEFAULT_BUTTONS.
			if (isScreen(e) && !"sum".equals(e.getName())) {
				screens.add(readScreen(e, DEFAULT_BUTTONS));
			}
		}
		// Fixed elements are read as a separate list, so their position relative to the screens is
		// not kept.
		return new ScreenSequence(screens, readElements(parent));
	}

	/**
	 * Экран.
	 *
	 * @param defaultButtons кнопки экрана без элементов {@code <button>}; null - без кнопок
	 */
	public static ScreenDescription readScreen(Element e, List<String> defaultButtons) throws ParseException {
		ScreenDescription sd;
		String name = e.getName();
		if ("info".equals(name)) {
			InfoScreenDescription isd = new InfoScreenDescription();
			isd.setInfo(e.attributeValue("info"));
			isd.setImage(e.attributeValue("image"));
			isd.setKey(e.attributeValue("key"));
			sd = isd;
		} else if ("confirm".equals(name)) {
			sd = new ConfirmScreenDescription();
		} else if ("sum".equals(name)) {
			sd = new SumScreenDescription();
		} else if ("screen".equals(name)) {
			sd = new UniScreenDescription();
		} else {
			throw new ParseException("Unknown screen element <" + name + ">");
		}
		String type = e.attributeValue("type");
		// A blank type is ignored, so the description keeps the type it was created with.
		if (type != null && !type.trim().isEmpty()) {
			sd.setType(type.trim());
		}
		sd.setId(e.attributeValue("id"));
		sd.setDecor(e.attributeValue("decor"));
		sd.setTitle(e.attributeValue("title"));
		sd.setTitleId(e.attributeValue("title-id"));
		sd.setTitleAttr(e.attributeValue("title-attr"));
		sd.setSubtitle(e.attributeValue("subtitle"));
		sd.setIcon(e.attributeValue("icon"));
		sd.setStyleClass(e.attributeValue("style-class"));
		sd.setSound(e.attributeValue("sound"));
		sd.setButtons(readButtons(e, defaultButtons));

		List<IdentityField> fields = new ArrayList<IdentityField>();
		List<EventRule> rules = new ArrayList<EventRule>();
		// Children are handled in document order, so fields keep that order. Any other child name
		// is ignored here.
		for (Element c : children(e, null)) {
			String n = c.getName();
			if ("text".equals(n)) {
				TextField tf = new TextField();
				readText(c, tf, false);
				fields.add(tf);
			} else if ("numeric".equals(n)) {
				fields.add(readNumeric(c));
			} else if ("selector".equals(n)) {
				fields.add(readSelector(c));
			} else if ("checkbox".equals(n)) {
				fields.add(readCheckBox(c));
			} else if ("barcode".equals(n)) {
				// A screen holds one scanner, so with several barcode elements the last one wins.
				sd.setBarcodeScanner(readBarcode(c));
			} else if ("event".equals(n)) {
				// code and action are both required. A non-numeric code throws, so the 0 default
				// of toInt never applies. Unlike button keys, the action is normalized with
				// actionName.
				rules.add(new EventRule(ParserUtils.toInt(ParserUtils.required(c, "code"), 0),
						ParserUtils.actionName(ParserUtils.required(c, "action"))));
			}
		}
		sd.setSequence(new FieldSequence(fields));
		// Without event elements, the description's own rule list is left untouched.
		if (!rules.isEmpty()) {
			sd.setEventRules(rules);
		}
		return sd;
	}

	/** Фиксированные элементы данных {@code <element key="..." title="..." value="..." value-title="..." flags="0"/>} */
	public static List<InputElement> readElements(Element parent) throws ParseException {
		List<InputElement> res = new ArrayList<InputElement>();
		for (Element e : children(parent, "element")) {
			String key = ParserUtils.required(e, "key");
			String title = e.attributeValue("title");
			String value = e.attributeValue("value");
			String valueTitle = e.attributeValue("value-title");
			// title defaults to key and value-title defaults to value. With no value attribute,
			// both value and value-title are null.
			res.add(new InputElement(key, title == null ? key : title, value, valueTitle == null ? value : valueTitle,
					ParserUtils.toInt(e.attributeValue("flags"), 0)));
		}
		return res;
	}

	private static Map<String, ButtonInit> readButtons(Element e, List<String> defaults) throws ParseException {
		Map<String, ButtonInit> buttons = new LinkedHashMap<String, ButtonInit>();
		List<Element> list = children(e, "button");
		// Defaults apply only when there is no button element at all, so one explicit button
		// replaces the whole default set. Null defaults give an empty map.
		if (list.isEmpty()) {
			if (defaults != null) {
				for (String b : defaults) {
					buttons.put(b, new ButtonInit(null));
				}
			}
			return buttons;
		}
		for (Element b : list) {
			ButtonInit bi = new ButtonInit(b.attributeValue("title"));
			bi.setEnable(ParserUtils.toBool(b.attributeValue("enable"), true));
			// The action is only trimmed, not passed through actionName, so "prev" and "Prev" are
			// different keys. A repeated action replaces the earlier ButtonInit but keeps the
			// first position in the map.
			buttons.put(ParserUtils.required(b, "action").trim(), bi);
		}
		return buttons;
	}

	private static void readCommon(Element e, IdentityField f) throws ParseException {
		// id is required for every field type. value is stored as written; readText also uses it
		// as the default value.
		f.setId(ParserUtils.required(e, "id"));
		f.setTitle(e.attributeValue("title"));
		f.setHelp(e.attributeValue("help"));
		f.setMessage(e.attributeValue("message"));
		f.setValue(e.attributeValue("value"));
		f.setReadOnly(ParserUtils.toBool(e.attributeValue("read-only"), false));
		f.setFlags(ParserUtils.toInt(e.attributeValue("flags"), 0));
	}

	/**
	 * Текстовое поле: max-length, prefix, postfix, error-message, example, secure, on-top;
	 * клавиатура keyboard="any|digital" (point, layouts="ru,en,symb", case="upper|lower",
	 * case-switch, default-layout); фильтр filter="none|digital|decimal" (по умолчанию digital
	 * для цифровой клавиатуры); маска mask="8(***)***-****" (padding) и маски по началу значения
	 * {@code <mask regex="^9" value="..."/>}; проверка regex="..." и {@code <regex>...</regex>}.
	 */
	private static void readText(Element e, TextField tf, boolean numeric) throws ParseException {
		readCommon(e, tf);
		if (e.attributeValue("value") != null) {
			tf.setDefaultValue(e.attributeValue("value"));
		}
		if (e.attributeValue("max-length") != null) {
			// A max-length that is present but blank gives Integer.MAX_VALUE.
			tf.setMaxLength(ParserUtils.toInt(e.attributeValue("max-length"), Integer.MAX_VALUE));
		}
		tf.setPrefix(e.attributeValue("prefix"));
		tf.setPostfix(e.attributeValue("postfix"));
		tf.setErrorMessage(e.attributeValue("error-message"));
		tf.setExampleValue(e.attributeValue("example"));
		tf.setSecure(ParserUtils.toBool(e.attributeValue("secure"), false));
		tf.setOnTop(e.attributeValue("on-top"));

		// клавиатура
		String kt = e.attributeValue("keyboard");
		// Without a keyboard attribute, numeric fields get the digital keyboard and text fields
		// the full one. The attribute is trimmed and compared ignoring case.
		boolean digital = kt == null ? numeric : "digital".equalsIgnoreCase(kt.trim());
		if (kt != null && !digital && !"any".equalsIgnoreCase(kt.trim())) {
			throw new ParseException("Unknown keyboard: " + kt);
		}
		String point = e.attributeValue("point");
		// Only the first character of point counts, and an empty point means no decimal point.
		Character pointChar = point == null || point.isEmpty() ? null : Character.valueOf(point.charAt(0));
		if (digital) {
			tf.setKeyboard(new Keyboard(KeyboardType.Digital, pointChar));
		} else {
			List<String> layouts = ParserUtils.toList(e.attributeValue("layouts"));
			String kc = e.attributeValue("case");
			// case is Upper unless it equals "lower" in any letter case; it is not trimmed.
			// case-switch defaults to true.
			tf.setKeyboard(new Keyboard(KeyboardType.Any, layouts == null ? DEFAULT_LAYOUTS : layouts,
					"lower".equalsIgnoreCase(kc) ? KeyboardCase.Lower : KeyboardCase.Upper,
					ParserUtils.toBool(e.attributeValue("case-switch"), true), e.attributeValue("default-layout")));
		}

		// фильтр символов (у числового поля свой)
		String filter = e.attributeValue("filter");
		if (filter != null) {
			// Filter names are not trimmed, so " digital" throws.
			if ("digital".equalsIgnoreCase(filter)) {
				tf.setFilter(new DigitalFilter(false));
			} else if ("decimal".equalsIgnoreCase(filter)) {
				tf.setFilter(new DigitalFilter(true));
			} else if ("none".equalsIgnoreCase(filter)) {
				tf.setFilter(new VoidFilter());
			} else {
				throw new ParseException("Unknown filter: " + filter);
			}
		} else if (digital && !numeric) {
			tf.setFilter(new DigitalFilter(pointChar != null));
		}

		// форматирование
		String mask = e.attributeValue("mask");
		String padding = e.attributeValue("padding");
		List<Element> masks = children(e, "mask");
		// mask elements take precedence. The mask and padding attributes then become the regex
		// formatter's default mask and padding. A repeated regex keeps the later value.
		if (!masks.isEmpty()) {
			RegexFormatter rf = new RegexFormatter();
			rf.setDefaultMask(mask);
			if (padding != null && !padding.isEmpty()) {
				rf.setPadding(padding.charAt(0));
			}
			Map<String, String> map = new LinkedHashMap<String, String>();
			for (Element m : masks) {
				map.put(ParserUtils.required(m, "regex"), ParserUtils.required(m, "value"));
			}
			rf.setMasks(map);
			tf.setFormatter(rf);
		} else if (mask != null && !mask.isEmpty()) {
			tf.setFormatter(padding == null || padding.isEmpty() ? new SimpleFormatter(mask)
					: new SimpleFormatter(mask, Character.valueOf(padding.charAt(0))));
		}

		// проверка значения
		List<String> rules = new ArrayList<String>();
		// The attribute rule comes first, then child rules in document order; blank child rules
		// are dropped.
		if (e.attributeValue("regex") != null && !e.attributeValue("regex").isEmpty()) {
			rules.add(e.attributeValue("regex"));
		}
		for (Element r : children(e, "regex")) {
			if (!r.getTextTrim().isEmpty()) {
				rules.add(r.getTextTrim());
			}
		}
		if (!rules.isEmpty()) {
			// The validator takes the error message at construction, so setErrorMessage above must
			// run first.
			tf.setValidator(new RegexValidator(rules, tf.getErrorMessage()));
		}
	}

	/**
	 * Числовое поле: атрибуты текстового поля, unit-count (9), decimal-count (0); диапазоны
	 * {@code <range min="0" max="15000"/>} или validator="external" - диапазон сумм услуги.
	 */
	private static NumericField readNumeric(Element e) throws ParseException {
		NumericField nf = new NumericField();
		// numeric=true makes the keyboard digital by default and leaves the filter unset.
		readText(e, nf, true);
		nf.setUnitCount(ParserUtils.toInt(e.attributeValue("unit-count"), nf.getUnitCount()));
		nf.setDecimalCount(ParserUtils.toInt(e.attributeValue("decimal-count"), nf.getDecimalCount()));
		// An explicit filter attribute always wins. Otherwise decimals get a decimal filter and
		// integers stay without one.
		if (nf.getDecimalCount() > 0 && e.attributeValue("filter") == null) {
			nf.setFilter(new DigitalFilter(true));
		}
		List<Range> ranges = new ArrayList<Range>();
		// Ranges are parsed before the validator is checked, so a malformed range throws even with
		// validator="external". A missing min is 0, and a missing max is Float.MAX_VALUE.
		for (Element r : children(e, "range")) {
			ranges.add(new Range(ParserUtils.toFloat(r.attributeValue("min"), 0f),
					ParserUtils.toFloat(r.attributeValue("max"), Float.MAX_VALUE)));
		}
		String validator = e.attributeValue("validator");
		// external ignores the ranges. Any other validator value, blank included, throws, so
		// ranges apply only when the attribute is absent.
		if ("external".equalsIgnoreCase(validator)) {
			nf.setValidator(new NumericExternalValidator());
		} else if (validator != null) {
			throw new ParseException("Unknown validator: " + validator);
		} else if (!ranges.isEmpty()) {
			nf.setValidator(new NumericRangeValidator(ranges));
		}
		return nf;
	}

	/** Флажок: text, checked */
	private static CheckBoxField readCheckBox(Element e) throws ParseException {
		CheckBoxField cb = new CheckBoxField();
		readCommon(e, cb);
		cb.setText(e.attributeValue("text"));
		// checked is set only when present, so a missing attribute keeps the field's own state; a
		// blank one gives false.
		if (e.attributeValue("checked") != null) {
			cb.setChecked(ParserUtils.toBool(e.attributeValue("checked"), false));
		}
		return cb;
	}

	/**
	 * Выбор из списка: {@code <item title="..." value="..." image="..." id="..." enabled="true">}
	 * с данными выбора {@code <element>}, переходом на другую услугу
	 * {@code <redirect service="..." params="id1,id2"/>} или вложенной последовательностью экранов
	 * {@code <sequence>}.
	 */
	private static SelectorField readSelector(Element e) throws ParseException {
		SelectorField sf = new SelectorField();
		readCommon(e, sf);
		List<SelectorItem> items = new LinkedList<SelectorItem>();
		for (Element i : children(e, "item")) {
			String value = ParserUtils.required(i, "value");
			String title = i.attributeValue("title");
			// value is required and title falls back to it. enabled defaults to true.
			SelectorItem si = new SelectorItem(title == null ? value : title, value, i.attributeValue("id"),
					i.attributeValue("image"), ParserUtils.toBool(i.attributeValue("enabled"), true));
			// Item data comes from the item's element children and may be an empty list.
			si.setData(new Data(readElements(i)));
			Map<String, Object> custom = new HashMap<String, Object>();
			Element r = i.element("redirect");
			if (r != null) {
				// A redirect and a nested sequence may both be present, each under its own key.
				// service is required and must be numeric.
				custom.put("#redirect", new RedirectCustomData(ParserUtils.toInt(ParserUtils.required(r, "service"), 0),
						ParserUtils.toList(r.attributeValue("params"))));
			}
			Element s = i.element("sequence");
			if (s != null) {
				// This recurses through readSequence and readScreen, so selectors inside a nested
				// sequence can nest again.
				custom.put("#sequence", new SequenceCustomData(readSequence(s)));
			}
			// An item without redirect or sequence keeps its own custom data instead of getting an
			// empty map.
			if (!custom.isEmpty()) {
				si.setCustomData(custom);
			}
			items.add(si);
		}
		sf.setStore(new StaticStore(items));
		return sf;
	}

	/**
	 * Сканер штрихкодов экрана: по регулярному выражению regex (группа i - значение i-го
	 * {@code <value>}) или по разделителю separator (части "name=value", name - атрибут name
	 * элемента {@code <value>}, по умолчанию key).
	 */
	private static BarcodeScanner readBarcode(Element e) throws ParseException {
		List<String> keys = new ArrayList<String>();
		Map<String, String> names = new HashMap<String, String>();
		Map<String, String> titles = new HashMap<String, String>();
		for (Element v : children(e, "value")) {
			String key = ParserUtils.required(v, "key");
			// keys keeps document order; for the regex parser the i-th value element takes group
			// i.
			keys.add(key);
			String name = v.attributeValue("name");
			// A repeated name keeps the later key.
			names.put(name == null ? key : name, key);
			if (v.attributeValue("title") != null) {
				titles.put(key, v.attributeValue("title"));
			}
		}
		String regex = e.attributeValue("regex");
		BarcodeParser bp;
		try {
			// A non-empty regex wins over separator, and separator defaults to "|".
			if (regex != null && !regex.isEmpty()) {
				bp = new BarcodeParser(regex, keys, titles);
			} else {
				String separator = e.attributeValue("separator");
				bp = new BarcodeParser(separator == null || separator.isEmpty() ? "|" : separator, names, titles);
			}
		} catch (RuntimeException ex) {
			// Any RuntimeException from the BarcodeParser constructor is reported as a
			// ParseException, with the cause kept.
			throw new ParseException("Wrong barcode parser: " + ex.getMessage(), ex);
		}
		BarcodeScanner bs = new BarcodeScanner(bp);
		if (e.attributeValue("on-success") != null) {
			// on-success is kept as written and is not passed through actionName.
			bs.setOnSuccess(e.attributeValue("on-success"));
		}
		bs.setDisableButtonNext(ParserUtils.toBool(e.attributeValue("disable-next"), false));
		bs.setShowError(ParserUtils.toBool(e.attributeValue("show-error"), true));
		return bs;
	}

	/** Вложенные элементы с именем (все при null) */
	public static List<Element> children(Element parent, String name) {
		// Each call returns a new list, empty when nothing matches, so callers may change it.
		List<Element> res = new ArrayList<Element>();
		for (Object o : name == null ? parent.elements() : parent.elements(name)) {
			res.add((Element) o);
		}
		return res;
	}
}
