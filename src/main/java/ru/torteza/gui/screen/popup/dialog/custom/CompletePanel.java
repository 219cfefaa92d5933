package ru.torteza.gui.screen.popup.dialog.custom;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.service.comission.SumResult;

/**
 * Панель по данным завершения платежа. Вид задается именем панели:
 * <ul>
 * <li>"payment-variant" - выбор способа оплаты, результат "CASH", "BANKCARD", "PREV" или "MENU";</li>
 * <li>"popular-services", "check-suggest-services" - услуги из данных ("services"), результат -
 * выбранный пункт меню или null; чек из данных ("check") показывается текстом;</li>
 * <li>остальные ("commission", "complete", ...) - сведения об услуге и комиссии, результат null.</li>
 * </ul>
 */
public class CompletePanel extends CustomPanel {

	private static final long serialVersionUID = 1L;

	public static final String PAYMENT_VARIANT = "payment-variant";
	public static final String POPULAR_SERVICES = "popular-services";
	public static final String SUGGEST_SERVICES = "check-suggest-services";

	private final String name;

	public CompletePanel(String name) {
		super();
		this.name = name;
		setLayout(new BorderLayout(0, Scaler.y(10)));
		setPreferredSize(new Dimension(Scaler.x(900), Scaler.y(600)));
	}

	public String getPanelName() {
		return name;
	}

	public void init(final CompleteInit init) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				build(init);
			}
		});
	}

	private void build(CompleteInit init) {
		// Repeated init replaces the whole content rather than adding to it.
		removeAll();
		Locale loc = init.getLocale();
		String title = init.getTitle();
		// With no title, the key is "Panel.<name>.title". For example, "commission" looks up
		// "Panel.commission.title", falling back to the service name or "".
		if (title == null) {
			title = B.get("Panel." + name + ".title", loc, init.getService() == null ? "" : init.getService().getName());
		}
		JLabel t = new JLabel(ButtonFactory.toHtml(title), JLabel.CENTER);
		t.setFont(Scaler.font(Font.BOLD, 30));
		add(t, BorderLayout.NORTH);
		// One column with as many rows as there are added lines.
		JPanel center = new JPanel(new GridLayout(0, 1, 0, Scaler.y(8)));
		center.setOpaque(false);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
		buttons.setOpaque(false);
		if (PAYMENT_VARIANT.equals(name)) {
			// Button order is Back, Cash, Card, Menu. The result strings are fixed, whatever the
			// localized captions say.
			buttons.add(button(B.get("Panel.payment-variant.prev", loc, "Назад"), "PREV"));
			buttons.add(button(B.get("Panel.payment-variant.cash", loc, "Наличные"), "CASH"));
			buttons.add(button(B.get("Panel.payment-variant.card", loc, "Банковская карта"), "BANKCARD"));
			buttons.add(button(B.get("Panel.payment-variant.menu", loc, "Меню"), "MENU"));
			addInfo(center, init, loc);
		} else if (POPULAR_SERVICES.equals(name) || SUGGEST_SERVICES.equals(name)) {
			Object check = init.getData().get("check");
			if (check != null) {
				// Only "<" is escaped, which keeps the check from being read as HTML tags. The pre
				// block keeps its columns.
				JLabel c = new JLabel("<html><pre>" + check.toString().replace("<", "&lt;") + "</pre></html>");
				c.setFont(new Font(Font.MONOSPACED, Font.PLAIN, Scaler.y(16)));
				center.add(c);
			}
			for (MenuItem mi : services(init)) {
				// Without a service, the caption falls back to the item's string form.
				String caption = mi.getService() == null ? String.valueOf(mi) : mi.getService().getName();
				center.add(button(caption, mi));
			}
			// Menu gives a null result, the same as no selection.
			buttons.add(button(B.get("Panel.services.menu", loc, "Меню"), null));
		} else {
			addInfo(center, init, loc);
			buttons.add(button(B.get("DC.Ok", loc, "Ок"), null));
		}
		add(center, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		revalidate();
		repaint();
	}

	private void addInfo(JPanel center, CompleteInit init, Locale loc) {
		// Each line appears only when its data is present. With no data, the center stays empty.
		if (init.getCommission() != null) {
			center.add(line(B.get("Panel.commission", loc, "Комиссия") + ": " + init.getCommission().getName()));
		}
		SumResult sr = init.getSumResult();
		if (sr != null) {
			center.add(line(B.get("Panel.sum.out", loc, "К зачислению") + ": " + sr.getOut()));
			center.add(line(B.get("Panel.sum.commission", loc, "Сумма комиссии") + ": " + sr.getCommission()));
		}
		Object sum = init.getData().get("keeper-sum");
		if (sum != null) {
			center.add(line(B.get("Panel.keeper-sum", loc, "Внесено") + ": " + sum));
		}
	}

	private List<MenuItem> services(CompleteInit init) {
		List<MenuItem> list = new ArrayList<MenuItem>();
		// Anything that is not a Collection, and any element that is not a MenuItem, is dropped.
		// An empty result leaves only the Menu button.
		Object o = init.getData().get("services");
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o) {
				if (e instanceof MenuItem) {
					list.add((MenuItem) e);
				}
			}
		}
		return list;
	}

	private JLabel line(String text) {
		JLabel l = new JLabel(ButtonFactory.toHtml(text), JLabel.CENTER);
		l.setFont(Scaler.font(Font.PLAIN, 26));
		return l;
	}

	private JButton button(String caption, final Object result) {
		return ButtonFactory.createButton(caption, e -> close(result));
	}
}
