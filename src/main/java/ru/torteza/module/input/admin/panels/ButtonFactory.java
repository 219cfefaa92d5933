package ru.torteza.module.input.admin.panels;

import java.awt.Font;

import javax.swing.SwingConstants;

import ru.torteza.system.util.ResourceLoader;

/**
 * Creates the buttons of the service menu panels.
 */
final class ButtonFactory {

	private ButtonFactory() {
	}

	/**
	 * @param image path of the 48 px picture, e.g. /icon/x48/safe.png
	 * @return one-row button (230x54 cell)
	 */
	static LabeledClickButton createStdButton(String image) {
		return create(image, Images.stdButtonUp, Images.stdButtonDown);
	}

	/**
	 * @param image path of the 48 px picture
	 * @return two-row button (spans three rows of the layout)
	 */
	static LabeledClickButton createBigButton(String image) {
		return create(image, Images.bigButtonUp, Images.bigButtonDown);
	}

	/**
	 * Background images come from Images, so all buttons of one size share the same icons.
	 */
	private static LabeledClickButton create(String image, javax.swing.Icon up, javax.swing.Icon down) {
		LabeledClickButton b = new LabeledClickButton(SwingConstants.LEFT);
		// Caption font shared by every service menu button.
		b.getTitleLabel().setFont(new Font("Tahoma", Font.PLAIN, 15));
		b.setIcon(up);
		b.setPressedIcon(down);
		// A null path leaves the button without a picture.
		b.setImage(image == null ? null : ResourceLoader.getIcon(image));
		return b;
	}
}
