package ru.torteza.gui.component;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Главное окно киоска: без рамки, на весь экран приложения (или экран монитора конфигурации).
 * Нажатия мыши и клавиш в окне отмечаются как действия пользователя.
 */
public class BaseFrame extends JFrame {

	private static final long serialVersionUID = 1L;

	public BaseFrame() {
		super("Terminal");
		init(ScreenUtil.getScreenSize());
	}

	public BaseFrame(GraphicsConfiguration gc) {
		super("Terminal", gc);
		// Takes the bounds of that monitor, not the application screen size.
		init(gc.getBounds());
	}

	private void init(Rectangle bounds) {
		setUndecorated(true);
		// Closing the window does nothing, so the kiosk cannot be closed from it.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		getContentPane().setBackground(Color.BLACK);
		setBounds(bounds);
		// Listens toolkit-wide: presses in any window count, and each new frame adds one more
		// listener.
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			@Override
			public void eventDispatched(AWTEvent event) {
				// Only presses count; moves and releases do not mark user activity.
				if (event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == KeyEvent.KEY_PRESSED) {
					UserAction.getInstance().update();
				}
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
	}
}
