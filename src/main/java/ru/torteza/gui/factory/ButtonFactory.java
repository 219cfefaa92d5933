package ru.torteza.gui.factory;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.Scaler;

/**
 * Кнопки и надписи экранов в едином оформлении, с размерами под экран.
 */
public final class ButtonFactory {

	private ButtonFactory() {
	}

	/**
	 * Кнопка с надписью; нажатие отмечается как действие пользователя.
	 */
	public static JButton createButton(String text, final ActionListener listener) {
		// A null caption becomes an empty button instead of being passed to JButton.
		JButton b = new JButton(text == null ? "" : text);
		b.setFont(Scaler.font(Font.BOLD, 26));
		b.setFocusable(false);
		b.setBackground(new Color(0xE8, 0xEE, 0xF6));
		// The font is set first so the measured width fits the bold text. Width is at least the
		// scaled 180 and grows for long captions. Height is always the scaled 70.
		b.setPreferredSize(new Dimension(Math.max(Scaler.x(180), b.getPreferredSize().width), Scaler.y(70)));
		// Every press counts as user activity, even when no listener is given.
		b.addActionListener(e -> UserAction.getInstance().update());
		if (listener != null) {
			b.addActionListener(listener);
		}
		return b;
	}

	/**
	 * Многострочная надпись (текст с переводами строк или HTML).
	 */
	public static JLabel createLabel(String text, int size) {
		JLabel l = new JLabel(toHtml(text), SwingConstants.CENTER);
		l.setFont(Scaler.font(Font.PLAIN, size));
		l.setBorder(BorderFactory.createEmptyBorder(Scaler.y(8), Scaler.x(8), Scaler.y(8), Scaler.x(8)));
		return l;
	}

	/**
	 * Текст для JLabel: переводы строк становятся переносами, HTML остается как есть.
	 */
	public static String toHtml(String text) {
		if (text == null) {
			return "";
		}
		// Text starting with "<html>" in any letter case is passed through unescaped.
		if (text.regionMatches(true, 0, "<html>", 0, 6)) {
			return text;
		}
		// "&" is replaced first so the entities added next are not escaped twice. Example:
		// "a<b\nc" becomes "a&lt;b<br>c".
		String s = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
		return "<html><div style='text-align:center'>" + s + "</div></html>";
	}
}
