package ru.torteza.input.model.advanced.messages;

import java.util.Locale;

/**
 * Messages of the scenario steps in the locale of the running scenario (set by the input module
 * when it starts and when the customer changes the language); the texts are those of i18n.B.
 */
public class B {

	private static volatile Locale locale;

	private B() {
	}

	public static void setLocale(Locale l) {
		locale = l;
	}

	public static Locale getLocale() {
		return locale;
	}

	public static String get(String key) {
		// The locale is read once into a local, so a change made between the null check and the
		// call can't pass null.
		Locale l = locale;
		return l == null ? i18n.B.get(key) : i18n.B.get(key, l);
	}

	public static String get(String key, String defaultValue) {
		Locale l = locale;
		return i18n.B.get(key, l == null ? i18n.B.getLocale() : l, defaultValue);
	}
}
