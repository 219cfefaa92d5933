package ru.torteza.gui.utils;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;

import org.apache.log4j.Logger;

/**
 * Размер экрана приложения и выполнение действий в потоке событий.
 */
public final class ScreenUtil {

	private static final Logger log = Logger.getLogger(ScreenUtil.class);

	private static volatile Rectangle screenSize;

	private ScreenUtil() {
	}

	public static void setScreenSize(Rectangle size) {
		if (size != null) {
			// Copied, so later changes to the caller's rectangle don't move the screen.
			screenSize = new Rectangle(size);
		}
	}

	/**
	 * Размер из конфигурации вида "1280x1024"; null или неверная строка не меняют размер.
	 */
	public static void setScreenSize(String size) {
		if (size == null || size.trim().isEmpty()) {
			return;
		}
		// Width and height may be joined by x, * or :, so "1024*768" gives 1024 by 768.
		String[] parts = size.trim().toLowerCase().split("[x*:]");
		try {
			// A single number or a non-number throws here and leaves the size unchanged.
			screenSize = new Rectangle(0, 0, Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
		} catch (RuntimeException ex) {
			log.warn("Неверный размер экрана: " + size);
		}
	}

	/**
	 * Размер экрана: заданный или размер экрана системы (1280x1024 без экрана).
	 */
	public static Rectangle getScreenSize() {
		Rectangle r = screenSize;
		if (r == null) {
			if (GraphicsEnvironment.isHeadless()) {
				r = new Rectangle(0, 0, 1280, 1024);
			} else {
				r = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
			}
			// Resolved once and cached; later calls return copies of the same size.
			screenSize = r;
		}
		return new Rectangle(r);
	}

	/**
	 * Выполнение в потоке событий: сразу, если вызвано из него, иначе в очередь.
	 */
	public static void invoke(Runnable r) {
		if (EventQueue.isDispatchThread()) {
			r.run();
		} else {
			EventQueue.invokeLater(r);
		}
	}
}
