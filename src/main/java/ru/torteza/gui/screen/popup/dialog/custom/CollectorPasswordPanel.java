package ru.torteza.gui.screen.popup.dialog.custom;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import ru.torteza.gui.component.Keypad;
import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Ввод пароля инкассатора: результат окна - введенный пароль (строка) или UserCase.Cancel.
 */
public class CollectorPasswordPanel extends CustomPanel {

	private static final long serialVersionUID = 1L;

	private final JPasswordField field;
	private final JLabel fail;

	public CollectorPasswordPanel() {
		super();
		setLayout(new BorderLayout(0, Scaler.y(10)));
		JLabel title = new JLabel(B.get("Panel.collector.password.title", null, "Введите пароль инкассатора"), JLabel.CENTER);
		title.setFont(Scaler.font(Font.BOLD, 30));
		// Holds a single space, not empty text, so the row keeps its height and the layout does
		// not jump when the message appears.
		fail = new JLabel(" ", JLabel.CENTER);
		fail.setForeground(new Color(0xC0, 0x20, 0x20));
		fail.setFont(Scaler.font(Font.PLAIN, 24));
		field = new JPasswordField(12);
		field.setFont(Scaler.font(Font.BOLD, 34));
		// Enter and the Ok button give the same result. An empty field closes with "", not with
		// Cancel.
		field.addActionListener(e -> close(new String(field.getPassword())));
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(title, BorderLayout.NORTH);
		north.add(fail, BorderLayout.CENTER);
		north.add(field, BorderLayout.SOUTH);
		add(north, BorderLayout.NORTH);
		// Key presses count as activity, so typing can extend the window.
		add(new Keypad(field, this::activity), BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
		buttons.setOpaque(false);
		buttons.add(ButtonFactory.createButton(B.get("DC.Cancel", null, "Отмена"), e -> close(UserCase.Cancel)));
		buttons.add(ButtonFactory.createButton(B.get("DC.Ok", null, "Ок"), e -> close(new String(field.getPassword()))));
		add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(Scaler.x(600), Scaler.y(700)));
	}

	/**
	 * Была ли неудачная попытка ввода (показывается предупреждение).
	 */
	public void setFailAttemp(final boolean failed) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// A false value puts the space back, not an empty string, to keep the row height.
				fail.setText(failed ? B.get("Panel.collector.password.fail", null, "Неверный пароль") : " ");
			}
		});
	}

	@Override
	public void beforeShow() {
		// The field is cleared on every show. The fail message stays until setFailAttemp(false) is
		// called.
		field.setText("");
	}
}
