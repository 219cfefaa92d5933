package ru.torteza.gui.screen.popup.dialog.custom;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Всплывающее окно с панелью. Закрывается панелью (слушатели получают ее результат) или по
 * таймауту (слушатели получают результат таймаута). Слушатели вызываются один раз на показ.
 */
public class CustomPopupDialog extends PopupScreen implements DialogInterface {

	private static final Logger log = Logger.getLogger("gui");

	private final CustomPanel panel;
	private final Object timeoutResult;
	private final boolean prolongOnAction;
	/**
	 * Cleared on every close. Listeners must be added again for each show.
	 */
	private final List<CustomDialogListener> listeners = new ArrayList<CustomDialogListener>();
	private JPanel container;
	private volatile boolean closed;

	public CustomPopupDialog(CustomPanel panel, int timeout) {
		this(panel, timeout, null, false);
	}

	public CustomPopupDialog(CustomPanel panel, int timeout, Object timeoutResult) {
		this(panel, timeout, timeoutResult, false);
	}

	/**
	 * @param timeoutResult результат для слушателей по таймауту
	 * @param prolongOnAction действие пользователя в панели отсчитывает таймаут заново
	 */
	public CustomPopupDialog(CustomPanel panel, int timeout, Object timeoutResult, boolean prolongOnAction) {
		// A null panel is rejected here, so later code never checks for it.
		if (panel == null) {
			throw new IllegalArgumentException("Panel not set");
		}
		this.panel = panel;
		this.timeoutResult = timeoutResult;
		this.prolongOnAction = prolongOnAction;
		setTimeout(timeout);
	}

	public void addListener(CustomDialogListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				listeners.add(listener);
			}
		}
	}

	public CustomPanel getCustomPanel() {
		return panel;
	}

	@Override
	public void show(Shell shell) {
		closed = false;
		// Fresh callbacks are installed on every show. The panel reports to whichever dialog
		// showed it last.
		panel.setDialogListeners(new CustomDialogListener() {
			@Override
			public void onClose(Object result) {
				close(result);
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (prolongOnAction) {
					// Without prolongOnAction, panel activity does not move the timeout.
					restartTimer();
				}
			}
		});
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// Runs before super.show, so the panel is reset before it appears.
				panel.beforeShow();
			}
		});
		super.show(shell);
	}

	@Override
	public synchronized JComponent getPanel() {
		// Built once and reused for every show.
		if (container == null) {
			container = createContainer(panel);
		}
		return container;
	}

	/**
	 * Рамка вокруг панели.
	 */
	protected JPanel createContainer(CustomPanel panel) {
		JPanel p = new JPanel(new BorderLayout());
		p.setBorder(BorderFactory.createLineBorder(new Color(0x20, 0x50, 0x90), 3));
		p.add(panel, BorderLayout.CENTER);
		return p;
	}

	@Override
	protected void onTimeout() {
		log.info("Custom dialog timeout: " + timeoutResult);
		// The result is null unless the constructor was given one.
		close(timeoutResult);
	}

	/**
	 * Закрыть окно с результатом; повторные закрытия до нового показа не учитываются.
	 */
	public void close(final Object result) {
		if (closed) {
			return;
		}
		// Set before hide() and before notifying, so a close from a listener or the timer is
		// ignored until the next show.
		closed = true;
		hide();
		final List<CustomDialogListener> ls;
		synchronized (listeners) {
			// Copied and cleared under the lock, so each listener is called at most once per show
			// even if listeners are added during notification.
			ls = new ArrayList<CustomDialogListener>(listeners);
			listeners.clear();
		}
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				for (CustomDialogListener l : ls) {
					try {
						l.onClose(result);
					} catch (RuntimeException ex) {
						log.error("Dialog listener error", ex);
					}
				}
			}
		});
	}
}
