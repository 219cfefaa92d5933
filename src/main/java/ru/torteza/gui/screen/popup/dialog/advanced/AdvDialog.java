package ru.torteza.gui.screen.popup.dialog.advanced;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.Scaler;

/**
 * Диалог с рекламным баннером: нажатие на баннер - UserCase.Ok (переход к услуге баннера),
 * кнопка "Закрыть" - UserCase.Cancel, таймаут - вариант по умолчанию. В режиме завершения
 * платежа над баннером показывается благодарность.
 */
public class AdvDialog extends DialogScreen {

	/** таймаут диалога, секунд */
	public static final int TIMEOUT = 15;

	private BannerPanel dialogPanel;
	/**
	 * Starts as true, so the thank-you line shows unless it is cleared. It is read only in
	 * createContent, so set it before the content is built.
	 */
	private volatile boolean complete = true;

	public AdvDialog() {
		// The only button is "Закрыть", which gives Cancel. A banner click gives Ok.
		super(DialogType.Custom, null, TIMEOUT, closeCases(), UserCase.Timeout);
	}

	private static DisplayedUserCase[] closeCases() {
		return new DisplayedUserCase[] {new DisplayedUserCase(UserCase.Cancel, B.get("Dialog.adv.close", null, "Закрыть"))};
	}

	/**
	 * Подготовка к показу; по таймауту - UserCase.Timeout.
	 */
	public void init() {
		init(UserCase.Timeout);
	}

	/**
	 * Подготовка к показу с вариантом по таймауту.
	 */
	public void init(UserCase defaultCase) {
		// Button captions are rebuilt on every init, so the text from B is read again each time.
		init(null, TIMEOUT, closeCases(), defaultCase);
	}

	/**
	 * Показывать ли благодарность за платеж над баннером.
	 */
	public void setComplete(boolean complete) {
		this.complete = complete;
	}

	/**
	 * Built once and reused for every show. A banner click always closes with Ok.
	 */
	public synchronized BannerPanel getDialogPanel() {
		if (dialogPanel == null) {
			dialogPanel = new BannerPanel(() -> close(UserCase.Ok));
		}
		return dialogPanel;
	}

	@Override
	protected JComponent createContent() {
		JPanel p = new JPanel(new BorderLayout());
		p.setOpaque(false);
		// Without this label, only the banner fills the window.
		if (complete) {
			JLabel l = new JLabel(B.get("Dialog.adv.complete", null, "Спасибо! Платеж принят"), JLabel.CENTER);
			l.setFont(Scaler.font(Font.BOLD, 30));
			p.add(l, BorderLayout.NORTH);
		}
		p.add(getDialogPanel(), BorderLayout.CENTER);
		return p;
	}
}
