package ru.torteza.gui.screen.shell;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.GridBagLayout;
import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.GuiContext;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Оболочка главного окна: основная область с текущим экраном и слой всплывающего окна над ней
 * (одно окно одновременно; пока оно показано, экран под ним не получает нажатий). Методы можно
 * вызывать из любого потока: изменения выполняются в потоке событий, в порядке вызова.
 */
public class Shell {

	private static final Logger log = Logger.getLogger("gui");

	private final JLayeredPane panel;
	private final JPanel contentHolder;
	private final JPanel popupHolder;
	private GuiContext guiContext;
	private ContentScreen content;
	private PopupScreen popup;
	/**
	 * Volatile because it is written and read without going through the event thread.
	 */
	private volatile Integer serviceId;

	public Shell() {
		contentHolder = new JPanel(new BorderLayout());
		contentHolder.setBackground(Color.WHITE);
		// Paints a translucent black veil (alpha 110 of 255) over the whole window to dim the
		// screen underneath.
		popupHolder = new JPanel(new GridBagLayout()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void paintComponent(Graphics g) {
				g.setColor(new Color(0, 0, 0, 110));
				g.fillRect(0, 0, getWidth(), getHeight());
			}
		};
		// Not opaque, so the dimmed content stays visible through the veil.
		popupHolder.setOpaque(false);
		popupHolder.setVisible(false);
		// поглощает нажатия, предназначенные экрану под окном
		popupHolder.addMouseListener(new MouseAdapter() {
		});
		panel = new JLayeredPane() {
			private static final long serialVersionUID = 1L;

			// The layered pane has no layout manager, so every layer is stretched to fill the
			// whole pane.
			@Override
			public void doLayout() {
				for (Component c : getComponents()) {
					c.setBounds(0, 0, getWidth(), getHeight());
				}
			}
		};
		panel.add(contentHolder, JLayeredPane.DEFAULT_LAYER);
		panel.add(popupHolder, JLayeredPane.MODAL_LAYER);
	}

	public JComponent getPanel() {
		return panel;
	}

	public void setGuiContext(GuiContext guiContext) {
		this.guiContext = guiContext;
	}

	public GuiContext getGuiContext() {
		return guiContext;
	}

	/**
	 * Показ экрана в основной области вместо текущего.
	 */
	public void showContent(final ContentScreen screen) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// The field changes before the hooks run, so getContent() already returns the new
				// screen inside them.
				ContentScreen old = content;
				content = screen;
				contentHolder.removeAll();
				// Showing the same screen again skips afterHide but still calls afterShow.
				if (old != null && old != screen) {
					old.afterHide();
				}
				// A screen with no panel leaves the area empty but still receives afterShow.
				if (screen != null && screen.getPanel() != null) {
					contentHolder.add(screen.getPanel(), BorderLayout.CENTER);
				}
				contentHolder.revalidate();
				contentHolder.repaint();
				if (screen != null) {
					screen.afterShow();
				}
			}
		});
	}

	public ContentScreen getContent() {
		return content;
	}

	/**
	 * Показ всплывающего окна вместо текущего; null закрывает текущее окно.
	 */
	public void showPopup(final PopupScreen screen) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				setPopup(screen);
			}
		});
	}

	/**
	 * Закрытие окна, если показано именно оно.
	 */
	public void hidePopup(final PopupScreen screen) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// Only the popup that is still showing is closed, so a late close of a replaced
				// popup leaves the newer one open.
				if (popup == screen) {
					setPopup(null);
				}
			}
		});
	}

	public PopupScreen getPopup() {
		return popup;
	}

	private void setPopup(PopupScreen screen) {
		PopupScreen old = popup;
		// Showing the popup that is already shown does nothing: neither afterHide nor afterShow
		// runs.
		if (old == screen) {
			return;
		}
		popup = screen;
		popupHolder.removeAll();
		if (old != null) {
			old.afterHide();
		}
		if (screen != null) {
			popupHolder.add(screen.getPanel());
			popupHolder.setVisible(true);
		} else {
			popupHolder.setVisible(false);
		}
		popupHolder.revalidate();
		panel.repaint();
		if (screen != null) {
			log.debug("Show popup: " + screen.getClass().getSimpleName());
			screen.afterShow(this);
		}
	}

	/**
	 * Уведомление об открытии услуги (null - возврат в меню).
	 */
	public void notifyServiceOpen(Integer serviceId) {
		this.serviceId = serviceId;
		log.debug("Service open: " + serviceId);
	}

	/**
	 * Услуга, открытая сейчас, или null в меню.
	 */
	public Integer getServiceId() {
		return serviceId;
	}
}
