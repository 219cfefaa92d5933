package ru.torteza.gui;

import java.awt.Graphics2D;
import java.awt.RenderingHints;

/**
 * Общие настройки графики.
 */
public final class GuiOptions {

	/**
	 * Volatile, as it may be set on one thread and read while painting on another.
	 */
	private static volatile Rendering rendering = Rendering.Quality;

	private GuiOptions() {
	}

	public static Rendering getRendering() {
		return rendering;
	}

	public static void setRendering(Rendering rendering) {
		// Null falls back to Quality, so rendering is never null.
		GuiOptions.rendering = rendering == null ? Rendering.Quality : rendering;
	}

	/**
	 * Подсказки отрисовки по выбранному варианту.
	 */
	public static void apply(Graphics2D g) {
		// Read once, so all four hints follow the same choice even if it changes meanwhile.
		boolean q = rendering == Rendering.Quality;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				q ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				q ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				q ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.setRenderingHint(RenderingHints.KEY_RENDERING,
				q ? RenderingHints.VALUE_RENDER_QUALITY : RenderingHints.VALUE_RENDER_SPEED);
	}
}
