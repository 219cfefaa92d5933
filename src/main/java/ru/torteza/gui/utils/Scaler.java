package ru.torteza.gui.utils;

import java.awt.Font;
import java.awt.Rectangle;

/**
 * Масштабирование размеров, заданных для экрана 1280x1024, под размер экрана приложения.
 */
public final class Scaler {

	public static final int BASE_WIDTH = 1280;
	public static final int BASE_HEIGHT = 1024;

	private Scaler() {
	}

	public static int x(int value) {
		Rectangle r = ScreenUtil.getScreenSize();
		// Example: x(100) on a 1920-wide screen gives 150.
		return Math.round(value * (float) r.width / BASE_WIDTH);
	}

	public static int y(int value) {
		Rectangle r = ScreenUtil.getScreenSize();
		return Math.round(value * (float) r.height / BASE_HEIGHT);
	}

	/**
	 * Шрифт с размером, масштабированным по высоте.
	 */
	public static Font font(int style, int size) {
		// At least 8 points: size 8 on a 768-high screen scales to 6, which is raised to 8.
		return new Font(Font.SANS_SERIF, style, Math.max(8, y(size)));
	}
}
