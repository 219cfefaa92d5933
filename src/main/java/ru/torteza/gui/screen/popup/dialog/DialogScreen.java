package ru.torteza.gui.screen.popup.dialog;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Диалог: заголовок по типу, текст и кнопки набора. Нажатие кнопки закрывает диалог и передает
 * слушателям выбор пользователя; по истечении таймаута слушатели получают вариант по умолчанию.
 * Слушатели вызываются один раз на показ (в потоке событий) и после этого снимаются.
 */
public class DialogScreen extends PopupScreen implements DialogInterface {

	private static final Logger log = Logger.getLogger("gui");

	private final DialogType type;
	private final List<DialogListener> listeners = new ArrayList<DialogListener>();
	private String message;
	private DisplayedUserCase[] cases;
	private UserCase defaultCase;
	private JPanel panel;
	/**
	 * Volatile because close can come from a button or from the timer.
	 */
	private volatile boolean closed;

	public DialogScreen(DialogType type, String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
		// A null type becomes Info.
		this.type = type == null ? DialogType.Info : type;
		init(message, timeout, cases, defaultCase);
	}

	/**
	 * Новые текст, таймаут, кнопки и вариант по умолчанию.
	 */
	public void init(String message, int timeout, DisplayedUserCase[] cases, UserCase defaultCase) {
		this.message = message;
		// Copied so later changes to the caller's array do not affect the buttons.
		this.cases = cases == null ? new DisplayedUserCase[0] : cases.clone();
		// With no default, a timeout reports UserCase.Timeout.
		this.defaultCase = defaultCase == null ? UserCase.Timeout : defaultCase;
		setTimeout(timeout);
		synchronized (this) {
			// Cleared under the same lock as getPanel, so the next getPanel builds a panel with
			// the new data.
			panel = null;
		}
	}

	public DialogType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public DisplayedUserCase[] getCases() {
		// A copy, so callers cannot change the dialog's buttons.
		return cases.clone();
	}

	public UserCase getDefaultCase() {
		return defaultCase;
	}

	public void addListener(DialogListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(DialogListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	@Override
	public void show(Shell shell) {
		// Reset so the same dialog can be shown and closed again.
		closed = false;
		log.info("Show dialog " + type + ": " + message);
		super.show(shell);
	}

	@Override
	public synchronized JComponent getPanel() {
		if (panel == null) {
			panel = createPanel();
		}
		return panel;
	}

	/**
	 * Панель диалога; наследники добавляют свое содержимое в центр.
	 */
	protected JPanel createPanel() {
		JPanel p = new JPanel(new BorderLayout(0, Scaler.y(10)));
		p.setBackground(Color.WHITE);
		p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(borderColor(), 3),
				BorderFactory.createEmptyBorder(Scaler.y(15), Scaler.x(20), Scaler.y(15), Scaler.x(20))));
		// The title comes from "Dialog.type.<type>", defaulting to the type's own title. An empty
		// title gives no title row.
		String title = B.get("Dialog.type." + type.name(), null, type.getTitle());
		if (title != null && !title.isEmpty()) {
			JLabel t = new JLabel(title);
			t.setFont(Scaler.font(Font.BOLD, 30));
			t.setForeground(borderColor());
			p.add(t, BorderLayout.NORTH);
		}
		JComponent center = createContent();
		if (center != null) {
			p.add(center, BorderLayout.CENTER);
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
		buttons.setOpaque(false);
		for (final DisplayedUserCase uc : cases) {
			if (uc == null) {
				continue;
			}
			JButton b = ButtonFactory.createButton(uc.getText(), e -> close(uc.getUserCase()));
			// Each button is named after its UserCase.
			b.setName(uc.getUserCase().name());
			buttons.add(b);
		}
		p.add(buttons, BorderLayout.SOUTH);
		// Width is always the scaled 800. Height is at least the scaled 360 and grows with the
		// content.
		p.setPreferredSize(new Dimension(Scaler.x(800), Math.max(Scaler.y(360), p.getPreferredSize().height)));
		return p;
	}

	/**
	 * Содержимое диалога; по умолчанию текст сообщения.
	 */
	protected JComponent createContent() {
		return ButtonFactory.createLabel(message, 28);
	}

	private Color borderColor() {
		switch (type) {
			case Error:
			case ERRORDIALOG:
				return new Color(0xC0, 0x20, 0x20);
			case Warning:
				return new Color(0xD0, 0x80, 0x00);
			default:
				return new Color(0x20, 0x50, 0x90);
		}
	}

	@Override
	protected void onTimeout() {
		log.info("Dialog timeout, default case: " + defaultCase);
		close(defaultCase);
	}

	/**
	 * Закрытие диалога с выбором; повторные закрытия до нового показа не учитываются.
	 */
	public void close(final UserCase userCase) {
		if (closed) {
			return;
		}
		// Set before hiding so any further close call until the next show returns at once.
		closed = true;
		hide();
		final List<DialogListener> ls;
		synchronized (listeners) {
			// Snapshot and clear under the lock so each listener is called only once. A listener
			// must register again for the next show.
			ls = new ArrayList<DialogListener>(listeners);
			listeners.clear();
		}
		log.info("Dialog closed: " + userCase);
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				for (DialogListener l : ls) {
					// A failing listener is logged and does not stop the others.
					try {
						l.dialogClosed(userCase);
					} catch (RuntimeException ex) {
						log.error("Dialog listener error", ex);
					}
				}
			}
		});
	}
}
