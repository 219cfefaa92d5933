package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.PopupScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.dialog.DialogButton;

/**
 * Диалог сценария расширенного ввода: заголовок, текст и кнопки действия. Нажатие кнопки
 * закрывает диалог и выполняет ее шаги; по таймауту выполняются шаги последней кнопки.
 */
public class AdvancedBaseDialog extends PopupScreen implements DialogInterface {

	private static final Logger log = Logger.getLogger("gui");

	private final DialogAction action;
	private JPanel panel;
	/**
	 * Guards against a second close when a button press and the timeout both arrive for one show.
	 */
	private volatile boolean closed;

	public AdvancedBaseDialog(DialogAction action) {
		this.action = action;
		setTimeout(action.getTimeout());
	}

	@Override
	public synchronized JComponent getPanel() {
		if (panel == null) {
			panel = new JPanel(new BorderLayout(0, Scaler.y(10)));
			panel.setBackground(Color.WHITE);
			panel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(new Color(0x20, 0x50, 0x90), 3),
					BorderFactory.createEmptyBorder(Scaler.y(15), Scaler.x(20), Scaler.y(15), Scaler.x(20))));
			// A null title leaves the top of the layout empty instead of showing an empty label.
			if (action.getTitle() != null) {
				JLabel t = new JLabel(action.getTitle());
				t.setFont(Scaler.font(Font.BOLD, 30));
				panel.add(t, BorderLayout.NORTH);
			}
			panel.add(ButtonFactory.createLabel(action.getMessage(), 28), BorderLayout.CENTER);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
			buttons.setOpaque(false);
			List<DialogButton> list = action.getButtons();
			// A null button list still adds the empty row, so the layout keeps its shape.
			if (list != null) {
				for (int i = 0; i < list.size(); i++) {
					// A per-iteration copy, because the lambda cannot capture the loop variable.
					final int index = i;
					buttons.add(ButtonFactory.createButton(list.get(i).getTitle(), e -> press(index)));
				}
			}
			panel.add(buttons, BorderLayout.SOUTH);
			// Width is fixed at 800 scaled units. Height is 360 scaled or the content height,
			// whichever is larger.
			panel.setPreferredSize(new Dimension(Scaler.x(800), Math.max(Scaler.y(360), panel.getPreferredSize().height)));
		}
		return panel;
	}

	@Override
	public void afterShow(ru.torteza.gui.screen.shell.Shell shell) {
		// Re-armed on every show, so a dialog closed earlier reacts to presses again.
		closed = false;
		super.afterShow(shell);
	}

	@Override
	protected void onTimeout() {
		// Index -1 marks a timeout rather than a button. The action decides what to run for it.
		press(-1);
	}

	private void press(int index) {
		if (closed) {
			return;
		}
		// Set before hide() and the action steps, so presses during them are ignored.
		closed = true;
		hide();
		log.info("Advanced dialog button: " + index);
		action.onButton(index);
	}
}
