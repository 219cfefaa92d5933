package ru.torteza.gui.component;

import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.utils.Scaler;

/**
 * Цифровая клавиатура для ввода в текстовое поле: цифры 0-9 и "стереть".
 */
public class Keypad extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * @param field поле ввода
	 * @param onKey вызывается после каждого нажатия (может быть null)
	 */
	public Keypad(final JTextComponent field, final Runnable onKey) {
		// Four rows of three keys; the gaps scale with the screen.
		super(new GridLayout(4, 3, Scaler.x(8), Scaler.y(8)));
		setOpaque(false);
		String[] keys = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "", "0", "←"};
		for (final String k : keys) {
			if (k.isEmpty()) {
				// Empty cell keeps 0 under 8 and erase at the right.
				add(new JPanel() {
					private static final long serialVersionUID = 1L;
					{
						setOpaque(false);
					}
				});
				continue;
			}
			add(ButtonFactory.createButton(k, e -> {
				String t = field.getText();
				if ("←".equals(k)) {
					// Erase on an empty field leaves it as it is.
					if (!t.isEmpty()) {
						field.setText(t.substring(0, t.length() - 1));
					}
				} else {
					// Appends with no length limit; limits are up to onKey or the field.
					field.setText(t + k);
				}
				// Runs after every press, even an erase that changed nothing.
				if (onKey != null) {
					onKey.run();
				}
			}));
		}
	}
}
