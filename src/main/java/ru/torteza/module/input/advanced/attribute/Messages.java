package ru.torteza.module.input.advanced.attribute;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

final class Messages {
	

	
	private static Locale locale;
	private static ResourceBundle bundle;	
	private static final String PACKAGE_PATH = "ru.torteza.module.input.advanced.attribute";
	

	/**
	 * A null locale falls back to the JVM default; the bundle is reloaded only when the resolved
	 * locale differs from the cached one.
	 */
	private static void createBundle(Locale l){
		if (l==null){
			l = Locale.getDefault();			
		}
		if (!l.equals(locale)) {
			locale =l;
			bundle = ResourceBundle.getBundle(PACKAGE_PATH + ".messages", locale);
		}
	}

	public static String get(String id, String def, Locale lo){
		try {			
			// The bundle is built on the first call and rebuilt whenever a later call asks for
			// a different locale.
			if (bundle==null || lo==null || !lo.equals(locale)) {
				createBundle(lo);
			}
			String value = bundle.getString(id);
			return value.isEmpty()?def:value; //return default message if value is empty.
		} catch (MissingResourceException ex){
			return null; //return null if messages or key not found
		}
	}
	
	
}
