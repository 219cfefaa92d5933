package ru.torteza.reference;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Element;

import ru.torteza.cash.Sum;

/**
 * Переносит справочники между объектами и XML. Свойства объекта (пары get/set) записываются
 * атрибутами, если значение простое (строка, число, логическое, перечисление, дата, сумма), и
 * вложенными элементами с именем свойства, если составное. Массив или список - вложенные элементы
 * {@code <item>}, таблица - элементы {@code <entry key="...">}. При чтении простое свойство
 * берётся из атрибута или из текста вложенного элемента.
 */
final class XmlBinder {

	/** формат дат и времени в файлах справочников */
	static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	private static final String ITEM = "item";
	private static final String ENTRY = "entry";
	private static final String KEY = "key";

	private XmlBinder() {
	}

	/** Записывает значение в элемент (атрибутами и вложенными элементами) */
	static void write(Element el, Object value) throws ReferenceException {
		// Null writes nothing and leaves the element empty; a simple value becomes the element
		// text.
		if (value == null) {
			return;
		}
		if (isSimple(value.getClass())) {
			el.setText(toText(value));
		} else if (value.getClass().isArray()) {
			for (int i = 0; i < Array.getLength(value); i++) {
				writeItem(el.addElement(ITEM), Array.get(value, i));
			}
		} else if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				writeItem(el.addElement(ITEM), o);
			}
		} else if (value instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
				Element entry = el.addElement(ENTRY);
				entry.addAttribute(KEY, String.valueOf(e.getKey()));
				writeItem(entry, e.getValue());
			}
		} else {
			// Only properties with both getter and setter are written; null properties are
			// skipped, so on read they keep the bean's default.
			for (PropertyDescriptor pd : properties(value.getClass())) {
				Object v = get(pd, value);
				if (v == null) {
					continue;
				}
				// Strings with line breaks become child elements, since XML parsers turn line
				// breaks in attribute values into spaces.
				if (isSimple(v.getClass()) && !(v instanceof String && ((String) v).indexOf('\n') >= 0)) {
					el.addAttribute(pd.getName(), toText(v));
				} else {
					write(el.addElement(pd.getName()), v);
				}
			}
		}
	}

	private static void writeItem(Element el, Object value) throws ReferenceException {
		if (value == null) {
			// Null items are marked so the array keeps its length and positions on read.
			el.addAttribute("null", "true");
		} else {
			write(el, value);
		}
	}

	/** Читает из элемента значение заданного типа */
	static Object read(Element el, Type type) throws ReferenceException {
		Class<?> cls = rawClass(type);
		// The null marker is checked before the type, so it works for any item type.
		if ("true".equals(el.attributeValue("null"))) {
			return null;
		}
		if (isSimple(cls)) {
			return fromText(el.getText(), cls);
		}
		if (cls.isArray()) {
			// All child elements count regardless of name, so the array length equals the number
			// of children.
			List<?> items = el.elements();
			Object arr = Array.newInstance(cls.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(arr, i, read((Element) items.get(i), cls.getComponentType()));
			}
			return arr;
		}
		if (Collection.class.isAssignableFrom(cls)) {
			// Always an ArrayList, so a setter taking another collection type, such as Set, fails
			// with ReferenceException.
			List<Object> list = new ArrayList<Object>();
			for (Iterator<?> it = el.elementIterator(); it.hasNext();) {
				// Without generic information the element type falls back to String.
				list.add(read((Element) it.next(), typeArgument(type, 0)));
			}
			return list;
		}
		if (Map.class.isAssignableFrom(cls)) {
			Map<Object, Object> map = new LinkedHashMap<Object, Object>();
			for (Iterator<?> it = el.elementIterator(); it.hasNext();) {
				Element entry = (Element) it.next();
				Object key = fromText(entry.attributeValue(KEY), rawClass(typeArgument(type, 0)));
				Class<?> vc = rawClass(typeArgument(type, 1));
				Object value;
				if (isSimple(vc)) {
					// Written entries carry a simple value as text; a value attribute, if present,
					// is read first.
					value = fromText(entry.attributeValue("value") != null ? entry.attributeValue("value") : entry.getText(), vc);
				} else {
					value = read(entry, typeArgument(type, 1));
				}
				map.put(key, value);
			}
			return map;
		}
		Object bean;
		try {
			// Every bean type needs an accessible no-argument constructor.
			bean = cls.getDeclaredConstructor().newInstance();
		} catch (Exception ex) {
			throw new ReferenceException("Нельзя создать " + cls.getName(), ex);
		}
		for (PropertyDescriptor pd : properties(cls)) {
			Method setter = pd.getWriteMethod();
			Type pt = setter.getGenericParameterTypes()[0];
			Class<?> pc = pd.getPropertyType();
			Object value = null;
			boolean found = false;
			Attribute attr = el.attribute(pd.getName());
			Element child = el.element(pd.getName());
			// An attribute is used only for simple types; otherwise, and for multi-line strings,
			// the child element is read.
			if (attr != null && isSimple(pc)) {
				value = fromText(attr.getValue(), pc);
				found = true;
			} else if (child != null) {
				value = read(child, pt);
				found = true;
			}
			// A missing or blank value is not passed to a primitive setter, so the field keeps its
			// default.
			if (found && (value != null || !pc.isPrimitive())) {
				try {
					setter.invoke(bean, value);
				} catch (Exception ex) {
					throw new ReferenceException("Ошибка установки " + cls.getSimpleName() + "." + pd.getName(), ex);
				}
			}
		}
		return bean;
	}

	private static List<PropertyDescriptor> properties(Class<?> cls) throws ReferenceException {
		try {
			// Stopping at Object leaves out getClass.
			BeanInfo bi = Introspector.getBeanInfo(cls, Object.class);
			List<PropertyDescriptor> res = new ArrayList<PropertyDescriptor>();
			for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
				if (pd.getReadMethod() != null && pd.getWriteMethod() != null) {
					res.add(pd);
				}
			}
			return res;
		} catch (IntrospectionException ex) {
			throw new ReferenceException("Ошибка разбора " + cls.getName(), ex);
		}
	}

	private static Object get(PropertyDescriptor pd, Object bean) throws ReferenceException {
		try {
			return pd.getReadMethod().invoke(bean);
		} catch (Exception ex) {
			throw new ReferenceException("Ошибка чтения " + pd.getName(), ex);
		}
	}

	private static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return (Class<?>) ((ParameterizedType) type).getRawType();
		}
		// Type variables and wildcards fall back to String.
		return String.class;
	}

	private static Type typeArgument(Type type, int i) {
		if (type instanceof ParameterizedType) {
			return ((ParameterizedType) type).getActualTypeArguments()[i];
		}
		return String.class;
	}

	private static boolean isSimple(Class<?> c) {
		return c.isPrimitive() || c == String.class || Number.class.isAssignableFrom(c) || c == Boolean.class
				|| c == Character.class || c.isEnum() || Date.class.isAssignableFrom(c) || c == Sum.class;
	}

	private static String toText(Object v) {
		if (v instanceof Date) {
			// A new formatter on each call, since SimpleDateFormat is not thread-safe; the default
			// time zone is used and is not written.
			return new SimpleDateFormat(DATE_FORMAT).format((Date) v);
		}
		if (v instanceof Sum) {
			// Sums are stored as a double, e.g. 150.5.
			return Double.toString(((Sum) v).getSum());
		}
		if (v instanceof Enum) {
			return ((Enum<?>) v).name();
		}
		return String.valueOf(v);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object fromText(String s, Class<?> c) throws ReferenceException {
		// Strings are returned untrimmed and may be empty or null.
		if (c == String.class) {
			return s;
		}
		// For every other type, blank text reads as null.
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		s = s.trim();
		try {
			if (c == int.class || c == Integer.class) {
				return Integer.valueOf(s);
			}
			if (c == long.class || c == Long.class) {
				return Long.valueOf(s);
			}
			if (c == short.class || c == Short.class) {
				return Short.valueOf(s);
			}
			if (c == byte.class || c == Byte.class) {
				return Byte.valueOf(s);
			}
			if (c == double.class || c == Double.class) {
				return Double.valueOf(s);
			}
			if (c == float.class || c == Float.class) {
				return Float.valueOf(s);
			}
			if (c == boolean.class || c == Boolean.class) {
				return Boolean.valueOf(s);
			}
			if (c == char.class || c == Character.class) {
				// Only the first character is kept.
				return s.charAt(0);
			}
			if (c.isEnum()) {
				return Enum.valueOf((Class) c, s);
			}
			if (c == Sum.class) {
				return new Sum(Double.parseDouble(s));
			}
			if (Date.class.isAssignableFrom(c)) {
				return parseDate(s);
			}
		} catch (IllegalArgumentException ex) {
			// NumberFormatException and an unknown enum name both end here.
			throw new ReferenceException("Неверное значение " + c.getSimpleName() + ": " + s, ex);
		}
		throw new ReferenceException("Неподдерживаемый тип " + c.getName());
	}

	/** Дата в формате {@link #DATE_FORMAT}, только дата (yyyy-MM-dd) или только время (HH:mm[:ss]) */
	private static Date parseDate(String s) throws ReferenceException {
		String[] formats = { DATE_FORMAT, "yyyy-MM-dd", "HH:mm:ss", "HH:mm" };
		for (String f : formats) {
			SimpleDateFormat sdf = new SimpleDateFormat(f);
			sdf.setLenient(false);
			try {
				// The format is chosen by length: 19 characters is date and time, 10 is a date, 8
				// is HH:mm:ss, 5 is HH:mm. Time-only values fall on 1 January 1970, and
				// non-lenient parsing rejects values such as month 13.
				if (s.length() == f.length()) {
					return sdf.parse(s);
				}
			} catch (ParseException ex) {
				// следующий формат
			}
		}
		throw new ReferenceException("Неверная дата: " + s);
	}
}
