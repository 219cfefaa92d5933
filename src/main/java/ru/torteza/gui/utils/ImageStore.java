package ru.torteza.gui.utils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import ru.torteza.gui.GuiOptions;

/**
 * Картинки баннеров из домашней папки; баннер, файла которого нет, - null (баннер не
 * показывается).
 */
public class ImageStore {

	private static final Logger log = Logger.getLogger("gui");

	private final String bannerDir;

	/**
	 * @param bannerDir папка файлов баннеров
	 */
	public ImageStore(String bannerDir) {
		this.bannerDir = bannerDir;
	}

	/**
	 * Баннер по адресу (файл с именем из адреса в папке баннеров), приведенный к размеру; null в
	 * размере - размер файла.
	 */
	public Image getBannerBySize(String url, Integer width, Integer height) {
		// Only the last path segment names the file: "img/top.png" becomes "top.png" in the banner
		// folder.
		File f = bannerFile(url);
		// Missing, unreadable or unsupported files all yield null, so the banner is skipped.
		Image img = f == null ? null : read(f);
		if (img == null) {
			return null;
		}
		return scale(img, width, height);
	}

	/**
	 * Анимированный баннер gif: анимацию сохраняет только ImageIcon, масштабирование - через
	 * getScaledInstance.
	 */
	public ImageIcon getGIFBannerBySize(String url, Integer width, Integer height) {
		File f = bannerFile(url);
		if (f == null || !f.isFile()) {
			log.info("Banner not found: " + url);
			return null;
		}
		ImageIcon icon = new ImageIcon(f.getAbsolutePath());
		// A null side keeps the file's size on that axis; proportions are not preserved.
		if (width != null || height != null) {
			int w = width != null ? width : icon.getIconWidth();
			int h = height != null ? height : icon.getIconHeight();
			icon = new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_DEFAULT));
		}
		return icon;
	}

	private File bannerFile(String url) {
		if (url == null || url.isEmpty()) {
			return null;
		}
		String name = url.substring(url.lastIndexOf('/') + 1);
		return new File(bannerDir, name);
	}

	private Image read(File f) {
		if (!f.isFile()) {
			log.info("Image not found: " + f);
			return null;
		}
		try {
			return ImageIO.read(f);
		} catch (IOException ex) {
			log.error("Can't read image " + f, ex);
			return null;
		}
	}

	private Image scale(Image img, Integer width, Integer height) {
		// With no target size the source image is returned as is, not copied.
		if (width == null && height == null) {
			return img;
		}
		int w = width != null ? width : img.getWidth(null);
		int h = height != null ? height : img.getHeight(null);
		// ARGB keeps the transparent areas of the banner.
		BufferedImage res = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = res.createGraphics();
		GuiOptions.apply(g);
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return res;
	}
}
