package ru.torteza.gui.screen.popup.dialog;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

import ru.torteza.gui.factory.ButtonFactory;
import ru.torteza.gui.screen.popup.dialog.advanced.BannerPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;

/**
 * Панель сообщения с рекламным баннером и кнопками набора: результат окна - UserCase нажатой
 * кнопки; нажатие на баннер - UserCase.Cancel (переход к услуге баннера).
 */
public class BaseAdvtCustomPanel extends CustomPanel {

	private static final long serialVersionUID = 1L;

	public BaseAdvtCustomPanel() {
		super();
		setLayout(new BorderLayout(0, Scaler.y(10)));
		setPreferredSize(new Dimension(Scaler.x(900), Scaler.y(700)));
	}

	/**
	 * @param image картинка баннера или null
	 * @param gifImage анимированный баннер, если нет картинки
	 */
	public void init(final DialogType type, final String message, final DisplayedUserCase[] cases, final Image image,
			final ImageIcon gifImage) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// Everything is rebuilt on each init, so repeated calls never stack content.
				removeAll();
				add(ButtonFactory.createLabel(message, 28), BorderLayout.NORTH);
				// A click on the banner closes the window with Cancel.
				BannerPanel banner = new BannerPanel(() -> close(UserCase.Cancel));
				// The still image has priority over the animated one. With neither, null is passed
				// to the banner.
				if (image != null) {
					banner.showBanner(image);
				} else {
					banner.showBanner(gifImage);
				}
				add(banner, BorderLayout.CENTER);
				JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, Scaler.x(20), 0));
				buttons.setOpaque(false);
				// With null cases the button row is left empty.
				if (cases != null) {
					for (final DisplayedUserCase uc : cases) {
						buttons.add(ButtonFactory.createButton(uc.getText(), e -> close(uc.getUserCase())));
					}
				}
				add(buttons, BorderLayout.SOUTH);
				revalidate();
				repaint();
			}
		});
	}
}
