package ru.torteza.system.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Транслитерация русского текста латиницей.
 */
public class Translit {

	private static final Map<Character, String> table = new HashMap<>();

	static {
		// Letters and the lat array are matched by index, so both must keep the same 33-item
		// order.
		String ru = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
		// ъ and ь map to "", so they are dropped; е and ё both give "e", й and ы both give "y".
		String[] lat = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s",
				"t", "u", "f", "kh", "ts", "ch", "sh", "shch", "", "y", "", "e", "yu", "ya"};
		for (int i = 0; i < ru.length(); i++) {
			char c = ru.charAt(i);
			table.put(c, lat[i]);
			// Only the first Latin letter is capitalized: "Щ" gives "Shch", "Ж" gives "Zh".
			String up = lat[i].isEmpty() ? "" : Character.toUpperCase(lat[i].charAt(0)) + lat[i].substring(1);
			table.put(Character.toUpperCase(c), up);
		}
	}

	private Translit() {
	}

	/**
	 * @return текст, в котором русские буквы заменены латинскими; null для null
	 */
	public static String translit(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String r = table.get(c);
			// Characters without a mapping, including Latin letters and digits, are copied
			// unchanged.
			sb.append(r != null ? r : String.valueOf(c));
		}
		return sb.toString();
	}
}
