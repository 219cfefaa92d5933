package ru.torteza.system.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

/**
 * Загрузка значков: сначала из папки resources домашней папки (путь /icon/x48/home.png -
 * resources/icon/x48/home.png), затем из ресурсов программы. Для отсутствующего значка
 * возвращается пустой прозрачный значок размера из имени папки (x16, x48).
 */
public class ResourceLoader {

	private static final Logger log = Logger.getLogger(ResourceLoader.class);

	private static final Map<String, ImageIcon> cache = new HashMap<>();

	private ResourceLoader() {
	}

	public static synchronized ImageIcon getIcon(String path) {
		// Fallback icons are cached too, so a missing icon is warned about once per path.
		ImageIcon icon = cache.get(path);
		if (icon == null) {
			icon = load(path);
			cache.put(path, icon);
		}
		return icon;
	}

	private static ImageIcon load(String path) {
		File f = new File(PathUtils.getAppHome() + File.separator + "resources", path);
		if (f.isFile()) {
			return new ImageIcon(f.getAbsolutePath());
		}
		// A path starting with "/" is looked up from the classpath root, otherwise relative to
		// this class's package.
		URL url = ResourceLoader.class.getResource(path);
		if (url != null) {
			return new ImageIcon(url);
		}
		log.warn("Значок не найден: " + path);
		int size = 16;
		// "/icon/x48/home.png" gives a 48x48 icon; a path without "/x<digits>/" gives 16x16.
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("/x(\\d+)/").matcher(path);
		if (m.find()) {
			size = Integer.parseInt(m.group(1));
		}
		// A new ARGB image is all zeros, that is, fully transparent.
		return new ImageIcon(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB));
	}
}
