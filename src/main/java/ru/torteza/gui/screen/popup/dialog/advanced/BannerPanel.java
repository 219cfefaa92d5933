package ru.torteza.gui.screen.popup.dialog.advanced;

import java.awt.BorderLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.utils.ScreenUtil;

/**
 * Панель баннера: картинка (gif - с анимацией); нажатие на баннер передается обработчику.
 */
public class BannerPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final JLabel label = new JLabel("", JLabel.CENTER);

	public BannerPanel(final Runnable onClick) {
		super(new BorderLayout());
		setOpaque(false);
		add(label, BorderLayout.CENTER);
		label.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				// Clicks are ignored while no banner is shown, so an empty panel cannot close the
				// dialog.
				if (onClick != null && label.getIcon() != null) {
					onClick.run();
				}
			}
		});
	}

	public void showBanner(Image image) {
		// A null image clears the banner, which also turns off clicks.
		showBanner(image == null ? null : new ImageIcon(image));
	}

	public void showBanner(final ImageIcon icon) {
		ScreenUtil.invoke(new Runnable() {
			@Override
			public void run() {
				// This runs inside ScreenUtil.invoke and is not done directly.
				label.setIcon(icon);
				revalidate();
				repaint();
			}
		});
	}
}
