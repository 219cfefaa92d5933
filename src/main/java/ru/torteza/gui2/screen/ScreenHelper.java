package ru.torteza.gui2.screen;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Подготовка описаний экранов к показу.
 */
public final class ScreenHelper {

	/** описания, на которых кнопка "назад" скрыта */
	private static final Map<ScreenDescription, Boolean> noBack =
			Collections.synchronizedMap(new WeakHashMap<ScreenDescription, Boolean>());

	private ScreenHelper() {
	}

	/**
	 * Кнопка "назад" (Prev) скрывается на первом экране последовательности, если возвращаться
	 * некуда; иначе показывается. Описание не меняется, отметка действует до следующего вызова.
	 *
	 * @param first первый экран последовательности
	 * @param hasParent есть предыдущий модуль, в который можно вернуться
	 */
	public static <T extends ScreenDescription> T processBack(T sd, boolean first, boolean hasParent) {
		if (sd != null) {
			if (first && !hasParent) {
				// Keys are weak, so a mark disappears once its description is no longer
				// referenced. The map never keeps descriptions alive.
				noBack.put(sd, Boolean.TRUE);
			} else {
				noBack.remove(sd);
			}
		}
		return sd;
	}

	/**
	 * Показывать ли кнопку "назад" на экране с этим описанием.
	 */
	public static boolean isBackAllowed(ScreenDescription sd) {
		// A null description always allows the back button.
		return sd == null || !noBack.containsKey(sd);
	}
}
