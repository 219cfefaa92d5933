package ru.torteza.gui.screen.content.dialog;

import java.awt.BorderLayout;

import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Окно с панелью на весь экран; по таймауту слушатели получают null.
 */
public class CustomContentDialog extends CustomPopupDialog {

	public CustomContentDialog(CustomPanel panel, int timeout) {
		// The timeout is handed to the popup base; on expiry listeners receive null.
		super(panel, timeout, null, true);
	}

	@Override
	protected JPanel createContainer(CustomPanel panel) {
		JPanel p = new JPanel(new BorderLayout());
		// The container takes the full screen size, so the panel fills the screen whatever its own
		// preferred size.
		p.setPreferredSize(ScreenUtil.getScreenSize().getSize());
		p.add(panel, BorderLayout.CENTER);
		return p;
	}
}
