package ru.torteza.gui2.screen;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JPanel;

import ru.torteza.gui.utils.Scaler;
import ru.torteza.input.model.field.IdentityField;

/**
 * Экран напитка кофейного автомата ("coffee-info", с добавкой - "coffee-info-topping"): поля
 * описания и состав напитка (строки "#ingredients" данных экрана). Экран с добавкой показывает
 * добавки автомата по номерам ("#toppings": номер - добавка, 0 - без добавки) и поле номера
 * добавки; экран без добавки этого поля не показывает.
 */
public class CoffeeInfoScreen extends CommonDynamicScreen {

	/** тип экрана напитка */
	static final String TYPE = "coffee-info";
	/** тип экрана напитка с добавкой */
	static final String TOPPING_TYPE = "coffee-info-topping";
	/** поле номера добавки */
	private static final String TOPPING_NO = "toppingNo";

	public CoffeeInfoScreen(String type, String decor) {
		super(type, decor);
	}

	private boolean withTopping() {
		// The topping variant depends only on the exact type string given to the constructor.
		return TOPPING_TYPE.equals(getType());
	}

	@Override
	protected boolean isShown(IdentityField f) {
		// On the plain drink screen only the topping number field is hidden. A hidden field gets
		// no row and is not sent to the listener.
		return withTopping() || !TOPPING_NO.equals(f.getId());
	}

	@Override
	protected void updateContent() {
		JPanel extra = getExtraPanel();
		extra.removeAll();
		JPanel list = new JPanel(new GridLayout(0, 1, 0, Scaler.y(4)));
		list.setOpaque(false);
		Map<String, Object> data = getInitData();
		// Reads the screen's init data, not the values pushed through updateData.
		Object ingredients = data == null ? null : data.get("#ingredients");
		// An empty ingredient list adds no heading either. A missing or non-Iterable value shows
		// nothing.
		if (ingredients instanceof Iterable && ((Iterable<?>) ingredients).iterator().hasNext()) {
			list.add(line(B.get("Screen.coffee.ingredients", getLocale(), "Состав:")));
			for (Object i : (Iterable<?>) ingredients) {
				list.add(line(String.valueOf(i)));
			}
		}
		Object toppings = data == null ? null : data.get("#toppings");
		if (withTopping() && toppings instanceof Map) {
			list.add(line(B.get("Screen.coffee.toppings", getLocale(), "Добавки (номер - добавка):")));
			for (Map.Entry<?, ?> t : ((Map<?, ?>) toppings).entrySet()) {
				// Only an Integer key 0 counts as "no topping"; a Long or "0" string key is shown
				// with its value.
				boolean none = Integer.valueOf(0).equals(t.getKey());
				list.add(line(t.getKey() + " - " + (none ? B.get("Screen.coffee.topping.none", getLocale(), "без добавки") : t.getValue())));
			}
		}
		// With nothing to show, the extra area stays empty.
		if (list.getComponentCount() > 0) {
			extra.add(list, BorderLayout.NORTH);
		}
		extra.revalidate();
		extra.repaint();
	}
}
