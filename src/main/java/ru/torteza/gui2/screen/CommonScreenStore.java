package ru.torteza.gui2.screen;

import org.apache.log4j.Logger;

import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.reference.menu.MenuItem;

/**
 * Создание экранов ввода по типу и оформлению.
 */
public final class CommonScreenStore {

	private static final Logger log = Logger.getLogger("gui");

	/** тип экрана внесения денег по умолчанию */
	public static final String SUM_TYPE = "sum";

	private CommonScreenStore() {
	}

	/**
	 * Новый экран типа; null для типа null.
	 */
	public static CommonScreen getScreen(String type) {
		return getScreen(type, null);
	}

	/**
	 * Exact types are checked before the prefix test, so "site-provider" and "templates" never
	 * reach the coffee screen. Any other type gets the dynamic screen.
	 */
	public static CommonScreen getScreen(String type, String decor) {
		if (type == null) {
			log.warn("Screen type not set");
			return null;
		}
		if ("site-provider".equals(type)) {
			return new SiteScreen(type, decor);
		}
		if ("templates".equals(type)) {
			return new TemplatesScreen(type, decor);
		}
		// Any type that begins with CoffeeInfoScreen.TYPE opens the coffee screen, including types
		// that carry a suffix.
		if (type.startsWith(CoffeeInfoScreen.TYPE)) {
			return new CoffeeInfoScreen(type, decor);
		}
		return new CommonDynamicScreen(type, decor);
	}

	/**
	 * Экран внесения денег за услугу пункта меню.
	 *
	 * @param showCommission показывать комиссию
	 */
	public static CommonScreen getSumScreen(SumScreenDescription sd, MenuItem menuItem, boolean showCommission) {
		return getSumScreen(sd, menuItem, null, showCommission);
	}

	public static CommonScreen getSumScreen(SumScreenDescription sd, MenuItem menuItem, String decor, boolean showCommission) {
		// Falls back to "sum" when the description or its type is null. The menu item is only
		// logged.
		String type = sd != null && sd.getType() != null ? sd.getType() : SUM_TYPE;
		log.debug("Sum screen " + type + " for " + menuItem);
		return new CommonSumScreen(type, decor, showCommission);
	}
}
