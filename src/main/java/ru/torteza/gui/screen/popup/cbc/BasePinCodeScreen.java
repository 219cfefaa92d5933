package ru.torteza.gui.screen.popup.cbc;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import ru.torteza.gui.component.Keypad;
import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Ввод пин-кода карты (cbc): результат окна - введенный пин-код или null при отмене.
 */
public class BasePinCodeScreen extends CustomPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel title;
	private final JPasswordField field;
	private final JPanel buttons;

	public BasePinCodeScreen() {
		super();
		setLayout(new BorderLayout(0, Scaler.y(10)));
		title = new JLabel("", JLabel.CENTER);
		title.setFont(Scaler.font(Font.BOLD, 30));
		field = new JPasswordField(8);
		// Read-only, so digits come only through the keypad.
		field.setEditable(false);
		field.setFont(Scaler.font(Font.BOLD, 36));
		field.setHorizontalAlignment(JPasswordField.CENTER);
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(title, BorderLayout.NORTH);
		north.add(field, BorderLayout.CENTER);
		add(north, BorderLayout.NORTH);
		add(new Keypad(field, this::activity), BorderLayout.CENTER);
		buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
		buttons.setOpaque(false);
		add(buttons, BorderLayout.SOUTH);
		setPreferredSize(new Dimension(Scaler.x(600), Scaler.y(650)));
		// Called here so the panel has a title and buttons before init is called with a locale.
		init(null);
	}

	/**
	 * Сброс ввода и надписи на языке локали.
	 */
	public void init(final Locale locale) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// Cleared on every init, so a previous pin never carries over.
				field.setText("");
				title.setText(B.get("Panel.cbc.title", locale, "Введите пин-код карты"));
				// Buttons are recreated so their captions follow the locale.
				buttons.removeAll();
				buttons.add(ButtonFactory.createButton(B.get("DC.Cancel", locale, "Отмена"), e -> close(null)));
				buttons.add(ButtonFactory.createButton(B.get("DC.Ok", locale, "Ок"), e -> {
					String pin = new String(field.getPassword());
					// Ok with an empty field is ignored, and the panel stays open.
					if (!pin.isEmpty()) {
						close(pin);
					}
				}));
				buttons.revalidate();
			}
		});
	}
}
