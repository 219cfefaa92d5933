package ru.torteza.srv.connector;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.torteza.cash.Sum;

/**
 * Преобразование объектов обмена с сервером в JSON и обратно по их полям.
 * <ul>
 * <li>строки, числа, логические значения - как есть; перечисления - именем константы;</li>
 * <li>{@link Sum} - числом в основных единицах, {@link Date} - миллисекундами, {@link Locale} -
 * тегом языка, {@link File} - путём, byte[] - строкой Base64;</li>
 * <li>массивы и коллекции - массивом JSON; карты со строковыми ключами - объектом JSON, с
 * другими ключами - массивом пар [ключ, значение];</li>
 * <li>прочие объекты - объектом JSON из нестатических и не transient полей класса и его
 * предков. Если класс значения отличается от объявленного типа, в объект пишется имя класса в
 * поле "@c".</li>
 * </ul>
 * Служебные объекты JDK (потоки, логгеры, компоненты интерфейса и т.п.) и повторная ссылка на
 * объект, который уже кодируется выше по дереву, записываются как null.
 */
public final class JsonCodec {

	/** Поле с именем класса значения */
	public static final String CLASS = "@c";

	/**
	 * Holds only static methods and is never instantiated.
	 */
	private JsonCodec() {
	}

	/**
	 * Кодирует значение; объявленный тип неизвестен, поэтому для объектов пишется имя класса.
	 */
	public static Object encode(Object value) {
		// The declared type Object never equals a value's class, so a top-level object always gets
		// "@c".
		return encode(value, Object.class, new IdentityHashMap<Object, Boolean>());
	}

	/**
	 * Кодирует значение объявленного типа type: имя класса пишется, только если класс значения
	 * отличается от типа.
	 */
	public static Object encode(Object value, Type type) {
		return encode(value, type, new IdentityHashMap<Object, Boolean>());
	}

	private static Object encode(Object value, Type type, IdentityHashMap<Object, Boolean> path) {
		if (value == null) {
			return JSONObject.NULL;
		}
		if (value instanceof String || value instanceof Boolean) {
			return value;
		}
		if (value instanceof Character) {
			return value.toString();
		}
		if (value instanceof Number) {
			// JSON has no literal for NaN or infinity, so they are written as null; decoding null
			// into a double field then gives 0.0.
			if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
				return JSONObject.NULL;
			}
			if (value instanceof Float && (((Float) value).isNaN() || ((Float) value).isInfinite())) {
				return JSONObject.NULL;
			}
			return value;
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		if (value instanceof Sum) {
			return ((Sum) value).getSum();
		}
		if (value instanceof Date) {
			return ((Date) value).getTime();
		}
		if (value instanceof Locale) {
			return ((Locale) value).toLanguageTag();
		}
		if (value instanceof File) {
			return ((File) value).getPath();
		}
		if (value instanceof byte[]) {
			return Base64.getEncoder().encodeToString((byte[]) value);
		}
		// The path holds only the objects being encoded above this one and is cleared in finally.
		// A back-reference becomes null, but an object reached twice through siblings is written
		// twice.
		if (path.containsKey(value)) {
			return JSONObject.NULL;
		}
		// Values handled above hold no references, so they are never tracked.
		path.put(value, Boolean.TRUE);
		try {
			Class<?> cls = value.getClass();
			if (cls.isArray()) {
				JSONArray arr = new JSONArray();
				Type comp = componentType(type, cls);
				int n = Array.getLength(value);
				for (int i = 0; i < n; i++) {
					arr.put(encode(Array.get(value, i), comp, path));
				}
				return arr;
			}
			if (value instanceof Collection) {
				JSONArray arr = new JSONArray();
				Type elem = typeArgument(type, 0);
				for (Object o : (Collection<?>) value) {
					arr.put(encode(o, elem, path));
				}
				return arr;
			}
			if (value instanceof Map) {
				return encodeMap((Map<?, ?>) value, type, path);
			}
			if (isService(cls)) {
				return JSONObject.NULL;
			}
			JSONObject obj = new JSONObject();
			// Only a value whose class differs from the declared type needs "@c" for decode to
			// rebuild it.
			if (cls != rawClass(type)) {
				obj.put(CLASS, cls.getName());
			}
			// The walk stops at JDK superclasses, so their private fields are never read.
			for (Class<?> c = cls; c != null && c != Object.class && !isJdk(c); c = c.getSuperclass()) {
				for (Field f : c.getDeclaredFields()) {
					int m = f.getModifiers();
					// Subclass fields come first, so a superclass field with the same name is
					// skipped.
					if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || obj.has(f.getName())) {
						continue;
					}
					f.setAccessible(true);
					Object v = f.get(value);
					// Null fields are left out; decode then keeps whatever the constructor set.
					if (v != null) {
						obj.put(f.getName(), encode(v, f.getGenericType(), path));
					}
				}
			}
			return obj;
		} catch (IllegalAccessException | RuntimeException ex) {
			// Runtime failures in nested values are wrapped again at each level, so the message
			// names the outer class.
			throw new JSONException("Не могу закодировать " + value.getClass().getName() + ": " + ex.getMessage(), ex);
		} finally {
			path.remove(value);
		}
	}

	private static Object encodeMap(Map<?, ?> map, Type type, IdentityHashMap<Object, Boolean> path) {
		Type keyType = typeArgument(type, 0);
		Type valueType = typeArgument(type, 1);
		boolean stringKeys = true;
		for (Object k : map.keySet()) {
			// The check covers all keys before anything is written. One key of another kind
			// switches the whole map to [key, value] pairs, and an empty map becomes an empty JSON
			// object.
			if (!(k instanceof String) && !(k instanceof Enum) && !(k instanceof Number)) {
				stringKeys = false;
				break;
			}
		}
		if (stringKeys) {
			JSONObject obj = new JSONObject();
			for (Map.Entry<?, ?> e : map.entrySet()) {
				// Enum keys use name() so that Enum.valueOf can restore them. A number key 5 is
				// written as "5" and decodes back as 5 for an Integer key type.
				Object k = e.getKey() instanceof Enum ? ((Enum<?>) e.getKey()).name() : String.valueOf(e.getKey());
				obj.put((String) k, encode(e.getValue(), valueType, path));
			}
			return obj;
		}
		JSONArray arr = new JSONArray();
		for (Map.Entry<?, ?> e : map.entrySet()) {
			JSONArray pair = new JSONArray();
			pair.put(encode(e.getKey(), keyType, path));
			pair.put(encode(e.getValue(), valueType, path));
			arr.put(pair);
		}
		return arr;
	}

	/**
	 * Восстанавливает значение типа type из JSON.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static Object decode(Object json, Type type) {
		// Missing or null input gives 0, false or '\0' for primitives and null otherwise.
		if (json == null || json == JSONObject.NULL) {
			return defaultValue(rawClass(type));
		}
		Class<?> cls = rawClass(type);
		if (json instanceof JSONObject && ((JSONObject) json).has(CLASS)) {
			try {
				String name = ((JSONObject) json).getString(CLASS);
				// The class is loaded without initialization, so its static code does not run
				// before the check below.
				Class<?> named = Class.forName(name, false, JsonCodec.class.getClassLoader());
				// The named class must be a subtype of the declared type and not a JDK or logger
				// class.
				if (isService(named) || !rawClass(type).isAssignableFrom(named)) {
					throw new JSONException("Недопустимый класс " + name + " для " + type.getTypeName());
				}
				cls = named;
				// Using the class as the type drops the generic arguments of the declared type.
				if (cls != rawClass(type)) {
					type = cls;
				}
			} catch (ClassNotFoundException ex) {
				throw new JSONException("Неизвестный класс " + ((JSONObject) json).optString(CLASS));
			}
		}
		try {
			// With no type information, objects decode as LinkedHashMap and arrays as ArrayList.
			if (cls == Object.class) {
				return plain(json);
			}
			if (cls == String.class) {
				// Any JSON value is accepted as text; the number 5 becomes "5".
				return json.toString();
			}
			if (cls == boolean.class || cls == Boolean.class) {
				// Text gives true only for "true" in any letter case.
				return json instanceof Boolean ? json : Boolean.valueOf(json.toString());
			}
			if (cls == char.class || cls == Character.class) {
				String s = json.toString();
				// An empty string gives '\0', and a longer string keeps only its first character.
				return s.isEmpty() ? Character.valueOf('\0') : Character.valueOf(s.charAt(0));
			}
			if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
				return number(json, cls);
			}
			if (cls.isEnum()) {
				// An unknown constant name throws IllegalArgumentException, which the catch below
				// does not wrap.
				return Enum.valueOf((Class<? extends Enum>) cls, json.toString());
			}
			if (cls == Sum.class) {
				return new Sum(number(json, double.class).doubleValue());
			}
			if (Date.class.isAssignableFrom(cls)) {
				return new Date(number(json, long.class).longValue());
			}
			if (cls == Locale.class) {
				return Locale.forLanguageTag(json.toString());
			}
			if (cls == File.class) {
				return new File(json.toString());
			}
			if (cls == byte[].class) {
				return Base64.getDecoder().decode(json.toString());
			}
			if (cls.isArray()) {
				// A JSON value that is not an array fails this cast and is reported as a
				// JSONException.
				JSONArray arr = (JSONArray) json;
				Type comp = componentType(type, cls);
				Object res = Array.newInstance(cls.getComponentType(), arr.length());
				for (int i = 0; i < arr.length(); i++) {
					Array.set(res, i, decode(arr.opt(i), comp));
				}
				return res;
			}
			if (Collection.class.isAssignableFrom(cls)) {
				JSONArray arr = (JSONArray) json;
				Collection res = newCollection(cls);
				Type elem = typeArgument(type, 0);
				for (int i = 0; i < arr.length(); i++) {
					res.add(decode(arr.opt(i), elem));
				}
				return res;
			}
			if (Map.class.isAssignableFrom(cls)) {
				Map res = newMap(cls);
				Type keyType = typeArgument(type, 0);
				Type valueType = typeArgument(type, 1);
				// This accepts both forms written by encodeMap: a JSON object or an array of
				// pairs.
				if (json instanceof JSONObject) {
					JSONObject obj = (JSONObject) json;
					for (Iterator<String> it = obj.keys(); it.hasNext();) {
						String k = it.next();
						// Object keys are always strings and are decoded to the key type; "5"
						// becomes 5 for Integer.
						res.put(decode(k, keyType), decode(obj.opt(k), valueType));
					}
				} else {
					JSONArray arr = (JSONArray) json;
					for (int i = 0; i < arr.length(); i++) {
						JSONArray pair = arr.getJSONArray(i);
						res.put(decode(pair.opt(0), keyType), decode(pair.opt(1), valueType));
					}
				}
				return res;
			}
			// Anything not handled above must be a JSON object.
			return decodeObject((JSONObject) json, cls, type);
		} catch (ClassCastException | ReflectiveOperationException ex) {
			throw new JSONException("Не могу восстановить " + type.getTypeName() + " из " + abbreviate(json) + ": " + ex, ex);
		}
	}

	private static Object decodeObject(JSONObject json, Class<?> cls, Type type) throws ReflectiveOperationException {
		Object res = newInstance(cls);
		for (Class<?> c = cls; c != null && c != Object.class && !isJdk(c); c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				// A field missing from the JSON keeps the value left by instance creation.
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || !json.has(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				// A field declared as a type parameter is replaced by the actual argument; for a
				// field "T value" in Box<T> decoded as Box<Sum>, it becomes Sum.
				Type ft = resolve(f.getGenericType(), c, type);
				f.set(res, decode(json.opt(f.getName()), ft));
			}
		}
		return res;
	}

	/**
	 * JSON без сведений о типе: объект - карта, массив - список, остальное как есть.
	 */
	private static Object plain(Object json) {
		if (json == null || json == JSONObject.NULL) {
			return null;
		}
		if (json instanceof JSONObject) {
			Map<String, Object> res = new LinkedHashMap<String, Object>();
			JSONObject obj = (JSONObject) json;
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String k = it.next();
				res.put(k, plain(obj.opt(k)));
			}
			return res;
		}
		if (json instanceof JSONArray) {
			List<Object> res = new ArrayList<Object>();
			JSONArray arr = (JSONArray) json;
			for (int i = 0; i < arr.length(); i++) {
				res.add(plain(arr.opt(i)));
			}
			return res;
		}
		return json;
	}

	private static Number number(Object json, Class<?> cls) {
		Number n;
		if (json instanceof Number) {
			n = (Number) json;
		} else {
			String s = json.toString().trim();
			// Empty text gives 0. Other text must parse as a decimal, otherwise
			// NumberFormatException escapes unwrapped.
			n = s.isEmpty() ? Integer.valueOf(0) : new BigDecimal(s);
		}
		if (cls == int.class || cls == Integer.class) {
			// Narrowing truncates or wraps: 3.9 becomes 3 as int, and 300 becomes 44 as byte.
			return n.intValue();
		}
		if (cls == long.class || cls == Long.class) {
			return n.longValue();
		}
		if (cls == short.class || cls == Short.class) {
			return n.shortValue();
		}
		if (cls == byte.class || cls == Byte.class) {
			return n.byteValue();
		}
		if (cls == double.class || cls == Double.class) {
			return n.doubleValue();
		}
		if (cls == float.class || cls == Float.class) {
			return n.floatValue();
		}
		if (cls == BigDecimal.class) {
			// Going through toString keeps the written digits: 0.1 stays 0.1, not the full binary
			// expansion of the double.
			return n instanceof BigDecimal ? n : new BigDecimal(n.toString());
		}
		if (cls == BigInteger.class) {
			// Any fractional part is dropped, so 2.7 gives 2.
			return n instanceof BigInteger ? n : new BigDecimal(n.toString()).toBigInteger();
		}
		return n;
	}

	private static Object defaultValue(Class<?> cls) {
		if (!cls.isPrimitive()) {
			return null;
		}
		if (cls == boolean.class) {
			return Boolean.FALSE;
		}
		if (cls == char.class) {
			return Character.valueOf('\0');
		}
		// This returns a boxed zero of the matching primitive, for example 0L for long.
		return number(0, cls);
	}

	@SuppressWarnings("rawtypes")
	private static Collection newCollection(Class<?> cls) throws ReflectiveOperationException {
		// A concrete class needs an accessible no-argument constructor.
		if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
			return (Collection) cls.getDeclaredConstructor().newInstance();
		}
		// SortedSet is checked before Set because every SortedSet is also a Set.
		if (SortedSet.class.isAssignableFrom(cls)) {
			return new TreeSet();
		}
		if (Set.class.isAssignableFrom(cls)) {
			return new LinkedHashSet();
		}
		if (Queue.class.isAssignableFrom(cls)) {
			return new LinkedList();
		}
		return new ArrayList();
	}

	@SuppressWarnings("rawtypes")
	private static Map newMap(Class<?> cls) throws ReflectiveOperationException {
		if (!cls.isInterface() && !Modifier.isAbstract(cls.getModifiers())) {
			return (Map) cls.getDeclaredConstructor().newInstance();
		}
		// SortedMap is checked before the general case for the same reason.
		if (SortedMap.class.isAssignableFrom(cls)) {
			return new TreeMap();
		}
		return new LinkedHashMap();
	}

	/**
	 * Создаёт объект конструктором без параметров, а при его отсутствии - без вызова
	 * конструкторов класса (как при десериализации Java).
	 */
	private static Object newInstance(Class<?> cls) throws ReflectiveOperationException {
		// Without "@c", an abstract declared type cannot be instantiated.
		if (cls.isInterface() || Modifier.isAbstract(cls.getModifiers())) {
			throw new InstantiationException("Нет сведений о классе для " + cls.getName());
		}
		try {
			Constructor<?> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (NoSuchMethodException ex) {
			// The serialization constructor runs only Object's constructor, so field initializers
			// are skipped and absent fields stay 0 or null.
			Class<?> rf = Class.forName("sun.reflect.ReflectionFactory");
			Object factory = rf.getMethod("getReflectionFactory").invoke(null);
			Method m = rf.getMethod("newConstructorForSerialization", Class.class, Constructor.class);
			Constructor<?> c = (Constructor<?>) m.invoke(factory, cls, Object.class.getDeclaredConstructor());
			return c.newInstance();
		}
	}

	private static boolean isJdk(Class<?> c) {
		String n = c.getName();
		return n.startsWith("java.") || n.startsWith("javax.") || n.startsWith("sun.") || n.startsWith("com.sun.") || n.startsWith("jdk.");
	}

	/**
	 * Служебные объекты, которые не передаются: классы JDK, не разобранные выше, и логгеры.
	 */
	private static boolean isService(Class<?> c) {
		// Logger classes are matched by package prefix.
		return isJdk(c) || c.getName().startsWith("org.apache.log4j.");
	}

	static Class<?> rawClass(Type type) {
		if (type instanceof Class) {
			return (Class<?>) type;
		}
		if (type instanceof ParameterizedType) {
			return rawClass(((ParameterizedType) type).getRawType());
		}
		if (type instanceof GenericArrayType) {
			// For example, List<String>[] maps to List[].class.
			return Array.newInstance(rawClass(((GenericArrayType) type).getGenericComponentType()), 0).getClass();
		}
		if (type instanceof WildcardType) {
			// An unbounded wildcard "?" has Object as its upper bound.
			return rawClass(((WildcardType) type).getUpperBounds()[0]);
		}
		if (type instanceof TypeVariable) {
			Type[] bounds = ((TypeVariable<?>) type).getBounds();
			return bounds.length > 0 ? rawClass(bounds[0]) : Object.class;
		}
		return Object.class;
	}

	private static Type componentType(Type type, Class<?> arrayClass) {
		if (type instanceof GenericArrayType) {
			return ((GenericArrayType) type).getGenericComponentType();
		}
		if (type instanceof Class && ((Class<?>) type).isArray()) {
			return ((Class<?>) type).getComponentType();
		}
		// Without a declared array type, the runtime class gives the component type: a String[]
		// declared as Object gives String.
		return arrayClass.getComponentType();
	}

	private static Type typeArgument(Type type, int index) {
		if (type instanceof ParameterizedType) {
			Type[] args = ((ParameterizedType) type).getActualTypeArguments();
			if (index < args.length) {
				return args[index];
			}
		}
		// A raw or missing argument gives Object, so elements decode as plain maps and lists.
		return Object.class;
	}

	/**
	 * Подставляет фактический параметр типа для поля, объявленного через параметр класса.
	 */
	private static Type resolve(Type fieldType, Class<?> declaring, Type owner) {
		// Only the class named by the owner type is resolved. Type parameters of a generic
		// superclass fall back to their bound in rawClass.
		if (fieldType instanceof TypeVariable && owner instanceof ParameterizedType
				&& rawClass(owner) == declaring) {
			TypeVariable<?>[] vars = declaring.getTypeParameters();
			Type[] args = ((ParameterizedType) owner).getActualTypeArguments();
			for (int i = 0; i < vars.length && i < args.length; i++) {
				if (vars[i].getName().equals(((TypeVariable<?>) fieldType).getName())) {
					return args[i];
				}
			}
		}
		return fieldType;
	}

	private static String abbreviate(Object json) {
		String s = String.valueOf(json);
		// The cap keeps error messages short for large payloads.
		return s.length() > 200 ? s.substring(0, 200) + "..." : s;
	}
}
