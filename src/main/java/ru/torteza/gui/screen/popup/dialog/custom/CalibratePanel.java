package ru.torteza.gui.screen.popup.dialog.custom;

import i18n.B;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.Scaler;

/**
 * Проверка калибровки экрана: нужно нажать на четыре метки по углам панели. Результат окна -
 * UserCase.Ok, когда нажаты все метки, или UserCase.Cancel ("не попадаю").
 */
public class CalibratePanel extends CustomPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Index order in the 2x2 grid: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right.
	 */
	private final JButton[] marks = new JButton[4];

	public CalibratePanel() {
		super();
		setLayout(new BorderLayout(0, Scaler.y(10)));
		JLabel title = new JLabel(B.get("Panel.calibrate.title", null, "Нажмите на все метки"), JLabel.CENTER);
		title.setFont(Scaler.font(Font.BOLD, 28));
		add(title, BorderLayout.NORTH);
		// The large gaps push the four marks apart toward the corners.
		JPanel grid = new JPanel(new GridLayout(2, 2, Scaler.x(300), Scaler.y(250)));
		grid.setOpaque(false);
		for (int i = 0; i < marks.length; i++) {
			final JButton m = new JButton("+");
			m.setFocusable(false);
			m.setPreferredSize(new Dimension(Scaler.x(60), Scaler.y(60)));
			m.addActionListener(e -> {
				// A press counts as user activity, which can extend the window.
				activity();
				// A disabled mark counts as hit, and checkDone relies on that.
				m.setEnabled(false);
				m.setBackground(Color.GREEN);
				checkDone();
			});
			marks[i] = m;
			// Even indices sit in the left column, so they align left. Odd ones align right.
			JPanel cell = new JPanel(new FlowLayout(i % 2 == 0 ? FlowLayout.LEFT : FlowLayout.RIGHT));
			cell.setOpaque(false);
			cell.add(m);
			grid.add(cell);
		}
		add(grid, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout());
		buttons.setOpaque(false);
		buttons.add(ButtonFactory.createButton(B.get("Panel.calibrate.fail", null, "Не попадаю"), e -> close(UserCase.Cancel)));
		add(buttons, BorderLayout.SOUTH);
	}

	private void checkDone() {
		for (JButton m : marks) {
			if (m.isEnabled()) {
				return;
			}
		}
		// Reached only when all four marks are disabled.
		close(UserCase.Ok);
	}

	@Override
	public void beforeShow() {
		for (JButton m : marks) {
			m.setEnabled(true);
			// A null background goes back to the default look, undoing the green mark.
			m.setBackground(null);
		}
	}
}
