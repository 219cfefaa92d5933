package ru.torteza.gui.screen.popup.dialog.custom;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.Scaler;

/**
 * Панель окна с произвольным содержимым. Панель сама решает, когда закрыть окно и с каким
 * результатом ({@link #close(Object)}).
 */
public abstract class CustomPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by the window on every show. Transient, so it is not kept when the panel is serialized.
	 */
	private transient volatile CustomDialogListener closeListener;
	private transient volatile Runnable activityListener;

	protected CustomPanel() {
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createEmptyBorder(Scaler.y(15), Scaler.x(20), Scaler.y(15), Scaler.x(20)));
	}

	/**
	 * Окно, в котором показана панель: получает результат панели и действия пользователя.
	 */
	public void setDialogListeners(CustomDialogListener closeListener, Runnable activityListener) {
		this.closeListener = closeListener;
		this.activityListener = activityListener;
	}

	/**
	 * Закрыть окно с результатом.
	 */
	protected void close(Object result) {
		CustomDialogListener l = closeListener;
		// With no window attached, close does nothing.
		if (l != null) {
			l.onClose(result);
		}
	}

	/**
	 * Действие пользователя в панели (продлевает окно).
	 */
	protected void activity() {
		// The global user-action update happens even when no window listener is set.
		UserAction.getInstance().update();
		Runnable r = activityListener;
		if (r != null) {
			r.run();
		}
	}

	/**
	 * Вызывается перед каждым показом панели.
	 */
	public void beforeShow() {
	}
}
