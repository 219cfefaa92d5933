package ru.torteza.gui.screen.popup.lock;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Окно блокировки терминала на весь экран: текст о неработающем терминале поверх девяти
 * невидимых областей (3x3, номера 1-9); нажатие на область передается слушателю.
 */
public class LockScreen extends PopupScreen {

	private final JPanel panel;
	private volatile LockScreenListener listener;

	public LockScreen(String text) {
		panel = new JPanel(new BorderLayout());
		panel.setBackground(new Color(0x30, 0x30, 0x30));
		// Fills the whole screen.
		panel.setPreferredSize(ScreenUtil.getScreenSize().getSize());
		JPanel areas = new JPanel(new GridLayout(3, 3));
		areas.setOpaque(false);
		// Areas are numbered row by row: 1-3 top, 4-6 middle, 7-9 bottom. For example, the
		// top-right area is 3.
		for (int i = 1; i <= 9; i++) {
			final int id = i;
			JLabel area = new JLabel();
			area.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					// Read once so a listener change during the click cannot cause a null call.
					// With no listener, clicks are ignored.
					LockScreenListener l = listener;
					if (l != null) {
						l.onAreaClick(new LockScreenClick(id));
					}
				}
			});
			// Area 5 is the center cell and carries the text. It still reports clicks like the
			// others.
			if (i == 5) {
				area.setText(ButtonFactory.toHtml(text));
				area.setForeground(Color.WHITE);
				area.setFont(Scaler.font(Font.BOLD, 30));
				area.setHorizontalAlignment(JLabel.CENTER);
			}
			areas.add(area);
		}
		panel.add(areas, BorderLayout.CENTER);
	}

	public void setListener(LockScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public JComponent getPanel() {
		return panel;
	}
}
