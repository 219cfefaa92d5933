package ru.torteza.module.input.admin.panels;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * Service menu button: a picture on the left and a title label that can wrap (HTML), drawn over
 * the button background.
 */
public class LabeledClickButton extends JButton {

	private static final long serialVersionUID = 1L;

	private final JLabel imageLabel = new JLabel();
	private final JLabel titleLabel = new JLabel();

	/**
	 * @param alignment horizontal alignment of the title (SwingConstants)
	 */
	public LabeledClickButton(int alignment) {
		// 8 px between the picture and the title.
		setLayout(new BorderLayout(8, 0));
		setBorder(BorderFactory.createEmptyBorder(3, 8, 3, 8));
		// No focus rectangle drawn over the background image.
		setFocusPainted(false);
		titleLabel.setHorizontalAlignment(alignment);
		// Hidden until setImage gets an icon; BorderLayout skips invisible children, so the title
		// then takes the whole width.
		imageLabel.setVisible(false);
		add(imageLabel, BorderLayout.WEST);
		add(titleLabel, BorderLayout.CENTER);
	}

	/** @return label with the button caption */
	public JLabel getTitleLabel() {
		return titleLabel;
	}

	/** Sets the picture shown left of the title; null hides it */
	public void setImage(Icon icon) {
		imageLabel.setIcon(icon);
		imageLabel.setVisible(icon != null);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Child labels do not follow the button's enabled state by themselves, so they are greyed
		// out along with it.
		super.setEnabled(enabled);
		titleLabel.setEnabled(enabled);
		imageLabel.setEnabled(enabled);
	}
}
