package ru.torteza.gui.screen.popup.dialog;

import i18n.B;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Наборы кнопок диалогов (dialog cases). Набор выбирается номером; надписи кнопок берутся из
 * сообщений "DC.&lt;номер&gt;.Ok" и "DC.&lt;номер&gt;.Cancel" (шаблоны MessageFormat). Если для
 * номера нет ни одного сообщения, наборы 1 и 8 дают одну кнопку "Ок", остальные - "Ок" и
 * "Отмена" с надписями из "DC.Ok" и "DC.Cancel".
 */
public final class DC {

	/** наборы из одной кнопки "Ок" */
	private static final int[] SINGLE = {1, 8};

	/**
	 * Shared default for calls without a locale; volatile because it is set and read from
	 * different threads.
	 */
	private static volatile Locale locale;

	private DC() {
	}

	/**
	 * Локаль надписей для вызовов без локали.
	 */
	public static void setLocale(Locale locale) {
		DC.locale = locale;
	}

	public static Locale getLocale() {
		return locale;
	}

	public static DisplayedUserCase[] cases(int code) {
		return cases(code, locale);
	}

	public static DisplayedUserCase[] cases(int code, Locale loc) {
		return cases(code, loc, new Object[0]);
	}

	public static DisplayedUserCase[] cases(int code, Locale loc, Object... args) {
		// A null locale falls back to the shared default, which may itself be null.
		if (loc == null) {
			loc = locale;
		}
		List<DisplayedUserCase> result = new ArrayList<DisplayedUserCase>();
		// Ok comes before Cancel. Example: code 3 reads "DC.3.Ok" and "DC.3.Cancel"; if only one
		// exists, only that button is made.
		for (UserCase uc : new UserCase[] {UserCase.Ok, UserCase.Cancel}) {
			String text = B.get("DC." + code + "." + uc.name(), loc, null);
			if (text != null) {
				result.add(new DisplayedUserCase(uc, format(text, args)));
			}
		}
		// The fallback applies only when neither numbered message exists.
		if (result.isEmpty()) {
			result.add(new DisplayedUserCase(UserCase.Ok, B.get("DC.Ok", loc, "Ок")));
			if (!isSingle(code)) {
				result.add(new DisplayedUserCase(UserCase.Cancel, B.get("DC.Cancel", loc, "Отмена")));
			}
		}
		return result.toArray(new DisplayedUserCase[result.size()]);
	}

	private static boolean isSingle(int code) {
		for (int c : SINGLE) {
			if (c == code) {
				return true;
			}
		}
		return false;
	}

	private static String format(String text, Object[] args) {
		// Without arguments the text is not run through MessageFormat, so quotes and braces stay
		// literal.
		if (args == null || args.length == 0) {
			return text;
		}
		try {
			return MessageFormat.format(text, args);
		} catch (IllegalArgumentException ex) {
			return text;
		}
	}
}
