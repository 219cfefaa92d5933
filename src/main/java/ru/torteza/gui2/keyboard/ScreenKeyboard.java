package ru.torteza.gui2.keyboard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;

/**
 * Экранная клавиатура поля: цифровая - цифры, точка (если есть у клавиатуры), удаление
 * последнего символа и очистка; буквенная - буквы раскладки, пробел, удаление, очистка,
 * переключение раскладки и (если разрешено) регистра. Нажатия передаются слушателю клавиатуры.
 */
public class ScreenKeyboard extends JPanel {

	private static final long serialVersionUID = 1L;

	/** клавиши удаления последнего символа и очистки */
	public static final String BACKSPACE = "\u2190";
	public static final String CLEAR = "CLR";

	private static final Map<String, String> LAYOUTS = new HashMap<String, String>();

	static {
		LAYOUTS.put("ru", "йцукенгшщзхъфывапролджэёячсмитьбю");
		LAYOUTS.put("en", "qwertyuiopasdfghjklzxcvbnm");
		LAYOUTS.put("symb", "1234567890@.-_+=!?#$%&*()/:;,'\"");
	}

	private final Keyboard keyboard;
	private final KeyboardListener listener;
	private final Runnable clear;
	private final List<String> layouts;
	private int layout;
	private boolean upper;

	/**
	 * @param clear очистка поля
	 */
	public ScreenKeyboard(Keyboard keyboard, KeyboardListener listener, Runnable clear) {
		super(new BorderLayout());
		setOpaque(false);
		this.keyboard = keyboard;
		this.listener = listener;
		this.clear = clear;
		// A keyboard without layouts gets an empty list. The letter keyboard then uses "en" and
		// shows no layout switch key.
		layouts = keyboard.getLayouts() == null ? Collections.<String>emptyList() : keyboard.getLayouts();
		// A missing or unknown default layout gives indexOf -1, which is clamped to the first
		// layout.
		layout = Math.max(0, layouts.indexOf(keyboard.getDefaultLayout()));
		// Any case other than Lower, including null, starts in upper case.
		upper = keyboard.getKeyboardCase() != KeyboardCase.Lower;
		build();
	}

	private void build() {
		// build reruns on every layout or case switch, so the old keys are removed first to avoid
		// stacking two keyboards.
		removeAll();
		if (keyboard.getType() == KeyboardType.Digital) {
			// Four columns: three digits and a control key per row. The last row holds the
			// optional point key and 0.
			JPanel keys = new JPanel(new GridLayout(0, 4, Scaler.x(6), Scaler.y(6)));
			keys.setOpaque(false);
			for (char ch : "123".toCharArray()) {
				keys.add(key(ch));
			}
			keys.add(key(BACKSPACE, listener::onClearLast));
			for (char ch : "456".toCharArray()) {
				keys.add(key(ch));
			}
			keys.add(key(CLEAR, clear));
			for (char ch : "789".toCharArray()) {
				keys.add(key(ch));
			}
			if (keyboard.getPoint() != null) {
				keys.add(key(keyboard.getPoint().charValue()));
			}
			keys.add(key('0'));
			JPanel holder = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			holder.setOpaque(false);
			holder.add(keys);
			add(holder, BorderLayout.CENTER);
		} else {
			// A layout name with no letter string in LAYOUTS shows the English letters.
			String name = layouts.isEmpty() ? "en" : layouts.get(layout);
			String letters = LAYOUTS.containsKey(name) ? LAYOUTS.get(name) : LAYOUTS.get("en");
			// With 11 columns, the 33 Russian letters fill three rows, and the 26 English letters
			// fill two rows plus four keys.
			JPanel keys = new JPanel(new GridLayout(0, 11, Scaler.x(4), Scaler.y(4)));
			keys.setOpaque(false);
			for (char ch : letters.toCharArray()) {
				keys.add(key(upper ? Character.toUpperCase(ch) : ch));
			}
			JPanel control = new JPanel(new GridLayout(1, 0, Scaler.x(4), 0));
			control.setOpaque(false);
			if (layouts.size() > 1) {
				// The key is captioned with the layout it switches to. For example, with ["ru",
				// "en"] on "ru" it shows "EN", and after the last layout the index wraps to 0.
				String next = layouts.get((layout + 1) % layouts.size());
				control.add(key(next.toUpperCase(), () -> {
					layout = (layout + 1) % layouts.size();
					build();
				}));
			}
			if (keyboard.isCaseSwitch()) {
				// The caption names the case the key switches to, not the current one.
				control.add(key(upper ? "abc" : "ABC", () -> {
					upper = !upper;
					build();
				}));
			}
			control.add(key("\u2423", () -> listener.onKeyPress(' ')));
			control.add(key(BACKSPACE, listener::onClearLast));
			control.add(key(CLEAR, clear));
			add(keys, BorderLayout.CENTER);
			add(control, BorderLayout.SOUTH);
		}
		// Keys are replaced while the panel may already be on screen, so layout and painting have
		// to be redone.
		revalidate();
		repaint();
	}

	private JButton key(final char ch) {
		return key(String.valueOf(ch), () -> listener.onKeyPress(ch));
	}

	private JButton key(String text, final Runnable action) {
		JButton b = new JButton(text);
		b.setFont(Scaler.font(Font.BOLD, 28));
		// Not focusable, so a press leaves focus and the caret in the text field being edited.
		b.setFocusable(false);
		b.setMargin(new Insets(0, 0, 0, 0));
		b.setPreferredSize(new Dimension(Scaler.x(90), Scaler.y(56)));
		b.addActionListener(e -> {
			// The press is registered with UserAction before the key's action runs.
			UserAction.getInstance().update();
			action.run();
		});
		return b;
	}
}
