package ru.torteza.gui2.screen.custom;

import i18n.B;

import java.awt.Color;
import java.text.MessageFormat;

import javax.swing.JPanel;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.lock.LockScreen;

/**
 * Экран блокировки: пустой фон в основной области и окно блокировки с кодом ошибки поверх.
 */
public class ComplexLockScreen implements ContentScreen {

	private final JPanel panel;

	public ComplexLockScreen() {
		panel = new JPanel();
		panel.setBackground(Color.DARK_GRAY);
	}

	/**
	 * Окно блокировки для состояния терминала. Текст - сообщение "Lock.text" (шаблон с кодом
	 * ошибки {0} и маской предупреждений {1}).
	 */
	public LockScreen init(LockScreenInit init) {
		// MessageFormat treats single quotes in the text as quoting, so a text needs '' for an
		// apostrophe. A null code or mask prints as "null".
		String text = B.get("Lock.text", init.getLocale(), "Терминал временно не работает\nКод: {0} ({1})");
		return new LockScreen(MessageFormat.format(text, init.getErrorCode(), init.getWarningMask()));
	}

	@Override
	public JPanel getPanel() {
		return panel;
	}

	@Override
	public void afterShow() {
	}

	@Override
	public void afterHide() {
	}
}
