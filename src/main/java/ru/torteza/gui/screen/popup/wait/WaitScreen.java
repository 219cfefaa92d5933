package ru.torteza.gui.screen.popup.wait;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Окно ожидания: текст и индикатор занятости, без кнопок. Показывается через
 * GuiContext.showWait(окно) и скрывается через showWait(null).
 */
public class WaitScreen extends PopupScreen {

	private final JPanel panel;
	private final JLabel label;

	public WaitScreen(String text) {
		panel = new JPanel(new BorderLayout(0, Scaler.y(20)));
		panel.setBackground(Color.WHITE);
		panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0x20, 0x50, 0x90), 3),
				BorderFactory.createEmptyBorder(Scaler.y(30), Scaler.x(30), Scaler.y(30), Scaler.x(30))));
		// getText() returns this converted label text, not the string passed in.
		label = new JLabel(ButtonFactory.toHtml(text));
		label.setFont(Scaler.font(Font.PLAIN, 30));
		label.setHorizontalAlignment(JLabel.CENTER);
		panel.add(label, BorderLayout.CENTER);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.SOUTH);
		// Sized for the 1280x1024 base; the popup layer centers the panel at this size.
		panel.setPreferredSize(new Dimension(Scaler.x(700), Scaler.y(260)));
	}

	/**
	 * Новый текст окна (можно менять во время показа).
	 */
	public void setText(final String text) {
		// Runs on the event thread, so the text can be changed from any thread while the window is
		// shown.
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				label.setText(ButtonFactory.toHtml(text));
			}
		});
	}

	public String getText() {
		return label.getText();
	}

	@Override
	public JComponent getPanel() {
		return panel;
	}
}
