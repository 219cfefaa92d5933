package ru.torteza.gui2.screen;

import java.awt.Font;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.reference.menu.MenuItem;

/**
 * Экран, содержимое которого модуль обновляет во время показа: значения показываются строками
 * "ключ: значение", а список услуг ("items": название - пункт меню) - кнопками, нажатие которых
 * передает слушателю переход к услуге.
 */
public class CommonDynamicScreen extends CommonScreen {

	/**
	 * Accessed only under its own lock, because updateData may be called off the event thread
	 * while updateContent reads on it.
	 */
	private final Map<String, Object> dynamicData = new LinkedHashMap<String, Object>();

	public CommonDynamicScreen(String type, String decor) {
		super(type, decor);
	}

	/**
	 * Новые значения содержимого (добавляются к прежним, null удаляет значение).
	 */
	public void updateData(Map<String, Object> data) {
		if (data == null) {
			return;
		}
		// Entries merge into the previous ones, so a module can change or drop one line without
		// resending the rest.
		synchronized (dynamicData) {
			for (Map.Entry<String, Object> e : data.entrySet()) {
				if (e.getValue() == null) {
					dynamicData.remove(e.getKey());
				} else {
					dynamicData.put(e.getKey(), e.getValue());
				}
			}
		}
		// The rebuild is scheduled after the lock is released and reads a fresh copy.
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				updateContent();
			}
		});
	}

	/**
	 * Текущие значения содержимого.
	 */
	protected Map<String, Object> getDynamicData() {
		synchronized (dynamicData) {
			// A copy lets rendering iterate without holding the lock or racing later updates.
			return new LinkedHashMap<String, Object>(dynamicData);
		}
	}

	@Override
	protected void updateContent() {
		JPanel extra = getExtraPanel();
		extra.removeAll();
		JPanel list = new JPanel(new GridLayout(0, 1, 0, Scaler.y(6)));
		list.setOpaque(false);
		for (Map.Entry<String, Object> e : getDynamicData().entrySet()) {
			Object v = e.getValue();
			// A Map value is flattened. MenuItem entries become buttons captioned with their key,
			// other entries become "key: value" lines, and the outer key itself is not shown.
			if (v instanceof Map) {
				for (Map.Entry<?, ?> item : ((Map<?, ?>) v).entrySet()) {
					if (item.getValue() instanceof MenuItem) {
						final MenuItem mi = (MenuItem) item.getValue();
						JButton b = ButtonFactory.createButton(String.valueOf(item.getKey()), ev -> redirect(mi));
						list.add(b);
					} else {
						list.add(line(item.getKey() + ": " + item.getValue()));
					}
				}
			} else {
				list.add(line(e.getKey() + ": " + v));
			}
		}
		// без содержимого - без области списка
		if (list.getComponentCount() > 0) {
			extra.add(new JScrollPane(list));
		}
		extra.revalidate();
		extra.repaint();
	}

	/** Строка текста списка */
	protected JLabel line(String text) {
		JLabel l = new JLabel(ButtonFactory.toHtml(text));
		l.setFont(Scaler.font(Font.PLAIN, 24));
		return l;
	}

	private void redirect(MenuItem mi) {
		ScreenListener l = getListener();
		// A press with no listener, or on a menu item without a service, does nothing.
		if (l != null && mi.getService() != null) {
			l.onRedirect(mi.getService().getId());
		}
	}
}
