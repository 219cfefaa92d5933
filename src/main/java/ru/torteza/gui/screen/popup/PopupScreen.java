package ru.torteza.gui.screen.popup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;
import javax.swing.Timer;

import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.useraction.UserAction;

/**
 * Всплывающее окно оболочки (диалог, ожидание, блокировка). Окно с таймаутом закрывается
 * через заданное число секунд после показа вызовом {@link #onTimeout()}.
 */
public abstract class PopupScreen {

	private Shell shell;
	private int timeout;
	private Timer timer;

	/**
	 * Панель окна; создается и меняется в потоке событий.
	 */
	public abstract JComponent getPanel();

	/**
	 * Таймаут в секундах; 0 и меньше - без таймаута.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * Показ в оболочке.
	 */
	public void show(Shell shell) {
		// The shell is stored before showing so hide works for this popup.
		this.shell = shell;
		shell.showPopup(this);
	}

	/**
	 * Скрыть окно, если оно еще показано.
	 */
	public void hide() {
		// Before the first show this does nothing.
		if (shell != null) {
			shell.hidePopup(this);
		}
	}

	public Shell getShell() {
		return shell;
	}

	/**
	 * Вызывается оболочкой после показа (в потоке событий).
	 */
	public void afterShow(Shell shell) {
		this.shell = shell;
		// Any previous timer is stopped so a repeated show never leaves two timers running.
		stopTimer();
		if (timeout > 0) {
			// Seconds become milliseconds, e.g. 30 gives 30000. The timer fires once.
			timer = new Timer(timeout * 1000, new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Cleared before onTimeout, so a restart during or after the timeout has no
					// effect.
					stopTimer();
					onTimeout();
				}
			});
			timer.setRepeats(false);
			timer.start();
		}
	}

	/**
	 * Вызывается оболочкой после скрытия (в потоке событий).
	 */
	public void afterHide() {
		stopTimer();
	}

	/**
	 * Перезапуск таймаута (действие пользователя в окне).
	 */
	protected void restartTimer() {
		// Counts as user activity even when the window has no timeout.
		UserAction.getInstance().update();
		if (timer != null) {
			timer.restart();
		}
	}

	private void stopTimer() {
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	/**
	 * Истек таймаут окна; по умолчанию окно скрывается.
	 */
	protected void onTimeout() {
		hide();
	}
}
