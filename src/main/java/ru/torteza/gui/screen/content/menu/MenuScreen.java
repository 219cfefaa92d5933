package ru.torteza.gui.screen.content.menu;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.reference.menu.Menu;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

/**
 * Главное меню: группы (типы услуг) и пункты меню кнопками. Нажатие на группу открывает ее
 * слой, на пункт - передает пункт слушателю. Скрытые (заблокированные) группы не показываются.
 * Если в справочнике задана услуга жалоб ("Service.complaint.id"), есть кнопка жалобы.
 */
public class MenuScreen implements ContentScreen {

	private static final Logger log = Logger.getLogger("gui");

	/** колонок кнопок; рядов не меньше MIN_ROWS, чтобы немногие кнопки не растягивались */
	private static final int COLUMNS = 3;
	/**
	 * At least 3 x 7 = 21 grid cells. Example: 5 buttons are padded with 16 empty labels, so each
	 * button keeps the size of one cell in a 3 x 7 grid.
	 */
	private static final int MIN_ROWS = 7;

	private final JPanel panel;
	private final JLabel header;
	private final JLabel title;
	private final JPanel buttons;
	private final JLabel info;
	private final JPanel nav;
	/** открытые группы, последняя - текущая */
	private final Deque<ServiceType> path = new LinkedList<ServiceType>();
	/**
	 * Volatile because it is set from outside and read in button handlers and afterHide.
	 */
	private volatile MenuListener listener;
	/**
	 * Never null: setMenu replaces a null argument with an empty instance.
	 */
	private MenuParams params = new MenuParams();

	public MenuScreen() {
		panel = new JPanel(new BorderLayout(0, Scaler.y(10)));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createEmptyBorder(Scaler.y(15), Scaler.x(25), Scaler.y(15), Scaler.x(25)));
		JPanel north = new JPanel(new GridLayout(2, 1));
		north.setOpaque(false);
		header = new JLabel("", JLabel.CENTER);
		header.setFont(Scaler.font(Font.PLAIN, 24));
		title = new JLabel("", JLabel.CENTER);
		title.setFont(Scaler.font(Font.BOLD, 36));
		north.add(header);
		north.add(title);
		panel.add(north, BorderLayout.NORTH);
		// кнопки делят между собой место экрана: видны все, без прокрутки
		buttons = new JPanel(new GridLayout(0, COLUMNS, Scaler.x(15), Scaler.y(10)));
		buttons.setOpaque(false);
		panel.add(buttons, BorderLayout.CENTER);
		JPanel south = new JPanel(new BorderLayout());
		south.setOpaque(false);
		info = new JLabel("", JLabel.CENTER);
		info.setFont(Scaler.font(Font.PLAIN, 24));
		south.add(info, BorderLayout.NORTH);
		nav = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), Scaler.y(5)));
		nav.setOpaque(false);
		south.add(nav, BorderLayout.SOUTH);
		panel.add(south, BorderLayout.SOUTH);
	}

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}

	/**
	 * Новые данные меню.
	 */
	public void setMenu(MenuParams params) {
		this.params = params == null ? new MenuParams() : params;
	}

	/**
	 * Открыть верхний слой меню (или начальную группу из данных меню).
	 */
	public void toRootLayer() {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				path.clear();
				ServiceType start = params.getStartGroup();
				if (start != null) {
					// The start group is looked up in the tree so the path includes its parents
					// and Back walks up through them. If it is not found, the menu opens at the
					// root.
					List<ServiceType> p = findPath(topGroups(), start);
					if (p != null) {
						path.addAll(p);
					}
				}
				build();
			}
		});
	}

	/**
	 * Открыть группу меню.
	 */
	public void toServiceType(final ServiceType type) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				path.clear();
				// A known group gets its full path from the root. An unknown group is opened as a
				// single layer, so Back returns straight to the root. Null opens the root.
				List<ServiceType> p = type == null ? null : findPath(topGroups(), type);
				if (p != null) {
					path.addAll(p);
				} else if (type != null) {
					path.add(type);
				}
				build();
			}
		});
	}

	/**
	 * Показать текущий слой заново (после возврата в меню).
	 */
	public void restore() {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				build();
			}
		});
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void afterShow() {
	}

	@Override
	public void afterHide() {
		// Read once, so the null check and the call use the same listener.
		MenuListener l = listener;
		if (l != null) {
			l.onUserAction("menu-screen-exit");
		}
	}

	private ServiceType[] topGroups() {
		Menu menu = params.getMenu();
		return menu == null ? null : menu.getTypes();
	}

	private List<ServiceType> findPath(ServiceType[] groups, ServiceType target) {
		if (groups == null) {
			return null;
		}
		for (ServiceType g : groups) {
			if (g == null) {
				continue;
			}
			// Matches by identity or by id; target must not be null. The search is depth-first and
			// the first match wins. The result runs from the top group to the target, e.g. [A, B]
			// for B inside A.
			if (g == target || g.getId() == target.getId()) {
				List<ServiceType> p = new ArrayList<ServiceType>();
				p.add(g);
				return p;
			}
			List<ServiceType> sub = findPath(g.getTypes(), target);
			if (sub != null) {
				sub.add(0, g);
				return sub;
			}
		}
		return null;
	}

	private void build() {
		Locale loc = params.getLocale();
		// Every layer is rebuilt from scratch, so the button list always follows the current path
		// and params.
		buttons.removeAll();
		nav.removeAll();
		String h = "";
		if (params.getDealer() != null && params.getDealer().getName() != null) {
			h = params.getDealer().getName();
		}
		if (params.getPoint() != null && params.getPoint().getName() != null) {
			// Gives "Dealer - Point"; either name alone is shown without the separator.
			h += (h.isEmpty() ? "" : " - ") + params.getPoint().getName();
		}
		header.setText(h);
		ServiceType current = path.peekLast();
		title.setText(current == null ? B.get("Menu.title", loc, "Выберите услугу") : current.getName());
		// At the root the top groups are shown. Inside a group, its items come first and its
		// subgroups after them.
		ServiceType[] groups = current == null ? topGroups() : current.getTypes();
		if (current != null && current.getMenuItems() != null) {
			for (final MenuItem mi : current.getMenuItems()) {
				if (mi == null || mi.getService() == null) {
					continue;
				}
				// состояние кнопки от сервера: скрытая не показывается, заблокированная недоступна
				MenuItemState st = StateUtil.getState(mi, params.getStates());
				ButtonStatus bs = st == null ? null : st.getButtonStatus();
				if (bs == ButtonStatus.Hidden) {
					continue;
				}
				JButton b = ButtonFactory.createButton(ButtonFactory.toHtml(mi.getService().getName()), e -> select(mi));
				b.setEnabled(bs != ButtonStatus.Blocked);
				buttons.add(b);
			}
		}
		if (groups != null) {
			for (final ServiceType g : groups) {
				// getBlocked is a Boolean; null counts as not blocked.
				if (g == null || Boolean.TRUE.equals(g.getBlocked())) {
					continue;
				}
				JButton b = ButtonFactory.createButton(ButtonFactory.toHtml(g.getName()), e -> open(g));
				b.setBackground(new Color(0xD8, 0xE4, 0xF4));
				buttons.add(b);
			}
		}
		// The placeholder label counts as a cell for the padding below.
		if (buttons.getComponentCount() == 0) {
			JLabel empty = new JLabel(B.get("Menu.empty", loc, "Нет доступных услуг"), JLabel.CENTER);
			empty.setFont(Scaler.font(Font.PLAIN, 28));
			buttons.add(empty);
		}
		while (buttons.getComponentCount() < COLUMNS * MIN_ROWS) {
			buttons.add(new JLabel());
		}
		String text = "";
		// Change takes priority over contacts. Empty change falls back to the contacts text.
		if (params.getChange() != null && !params.getChange().isEmpty()) {
			text = B.get("Menu.change", loc, "Сдача") + ": " + params.getChange();
		} else if (params.getContacts() != null) {
			text = params.getContacts();
		}
		info.setText(text);
		// Back and main menu buttons exist only inside a group.
		if (current != null) {
			nav.add(ButtonFactory.createButton(B.get("Menu.back", loc, "Назад"), e -> back()));
			nav.add(ButtonFactory.createButton(B.get("Menu.root", loc, "Главное меню"), e -> toRootLayer()));
		}
		// The complaint button appears only when the integer setting is present.
		if (AppDefaults.getInstance().getIntegerValue("Service.complaint.id") != null) {
			nav.add(ButtonFactory.createButton(B.get("Menu.complaint", loc, "Жалоба"), e -> action("complaint")));
		}
		// Needed after removeAll and add so the layout and screen pick up the new buttons.
		panel.revalidate();
		panel.repaint();
	}

	private void open(ServiceType group) {
		log.info("Open menu group: " + group.getName());
		path.addLast(group);
		build();
	}

	private void back() {
		// On an empty path this does nothing, and the root is rebuilt.
		path.pollLast();
		build();
	}

	private void select(MenuItem mi) {
		log.info("Menu item selected: " + mi.getService().getName());
		MenuListener l = listener;
		if (l != null) {
			// Data is always null from this screen.
			l.onUserAction(mi, null);
		}
	}

	private void action(String action) {
		MenuListener l = listener;
		if (l != null) {
			l.onUserAction(action);
		}
	}
}
