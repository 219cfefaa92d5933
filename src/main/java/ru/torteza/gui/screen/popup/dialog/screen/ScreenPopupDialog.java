package ru.torteza.gui.screen.popup.dialog.screen;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Экран ввода во всплывающем окне. Действия экрана передаются слушателю; по таймауту слушатель
 * получает действие таймаута с пустыми данными.
 */
public class ScreenPopupDialog extends PopupScreen implements DialogInterface {

	private static final Logger log = Logger.getLogger("gui");

	private final CommonScreen screen;
	private final String timeoutAction;
	private final boolean closeOnAction;
	private final ScreenListener listener;
	private JPanel container;

	/**
	 * @param timeoutAction действие, передаваемое слушателю по таймауту
	 * @param closeOnAction закрывать окно при любом действии экрана
	 */
	public ScreenPopupDialog(CommonScreen screen, int timeout, String timeoutAction, boolean closeOnAction,
			ScreenListener listener) {
		this.screen = screen;
		this.timeoutAction = timeoutAction;
		this.closeOnAction = closeOnAction;
		this.listener = listener;
		setTimeout(timeout);
		// This replaces any listener the screen had, so the screen reports only to this dialog.
		screen.setListener(new ScreenListener() {
			@Override
			public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
				// When the window stays open, each action restarts the timeout.
				if (ScreenPopupDialog.this.closeOnAction) {
					hide();
				} else {
					restartTimer();
				}
				// Forwarded after hiding, so the listener sees the window already closed.
				ScreenPopupDialog.this.listener.onAction(action, data, cancelListener);
			}

			@Override
			public void onLocale(Locale locale) {
				// A locale change neither hides the window nor restarts the timer.
				ScreenPopupDialog.this.listener.onLocale(locale);
			}

			@Override
			public void onRedirect(int serviceId) {
				// Every redirect closes the window before forwarding, whatever closeOnAction says.
				hide();
				ScreenPopupDialog.this.listener.onRedirect(serviceId);
			}

			@Override
			public void onRedirect(ServiceType serviceType) {
				hide();
				ScreenPopupDialog.this.listener.onRedirect(serviceType);
			}

			@Override
			public void onRedirect(MenuItem menuItem) {
				hide();
				ScreenPopupDialog.this.listener.onRedirect(menuItem);
			}
		});
	}

	@Override
	public synchronized JComponent getPanel() {
		if (container == null) {
			container = new JPanel(new BorderLayout());
			container.setBorder(BorderFactory.createLineBorder(new Color(0x20, 0x50, 0x90), 3));
			container.add(screen.getPanel(), BorderLayout.CENTER);
			container.setPreferredSize(new Dimension(Scaler.x(1000), Scaler.y(700)));
		}
		return container;
	}

	@Override
	protected void onTimeout() {
		log.info("Screen popup timeout: " + timeoutAction);
		hide();
		// The data is an immutable empty map and the cancel listener is null. The listener must
		// handle both.
		listener.onAction(timeoutAction, Collections.<String, Object>emptyMap(), null);
	}
}
