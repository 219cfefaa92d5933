package ru.torteza.gui.utils.menu;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.log4j.Logger;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Пункты меню, услуги которых принимают штрихкод: свойство услуги "barcode" - регулярное
 * выражение, которому должен соответствовать весь код.
 */
public class MenuByBarcodeVisitor extends MenuVisitor {

	private static final Logger log = Logger.getLogger("gui");

	/** свойство услуги с выражением для штрихкода */
	public static final String PROPERTY = "barcode";

	private final String barcode;
	private final List<MenuItem> items = new ArrayList<MenuItem>();

	public MenuByBarcodeVisitor(String barcode) {
		// A null code becomes empty, which only expressions that accept an empty string can match.
		this.barcode = barcode == null ? "" : barcode;
	}

	@Override
	public void visitItem(MenuItem item, ServiceType group) {
		if (item.getService() == null || item.getService().getProperties() == null) {
			return;
		}
		String regex = item.getService().getProperties().get(PROPERTY);
		if (regex == null || regex.isEmpty()) {
			return;
		}
		try {
			// The expression is compiled again for every item on every search.
			if (Pattern.matches(regex, barcode)) {
				items.add(item);
			}
		} catch (PatternSyntaxException ex) {
			// An invalid expression is logged on each search and its item skipped; the search goes
			// on.
			log.warn("Wrong barcode expression of service " + item.getService().getId() + ": " + regex);
		}
	}

	/**
	 * Подходящие пункты в порядке меню.
	 */
	public List<MenuItem> getItems() {
		return items;
	}
}
