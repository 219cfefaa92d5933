package ru.torteza.gui.adv;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.adv.Banner;
import ru.torteza.system.util.PathUtils;

/**
 * Выбор баннера для рекламного места. Назначения читаются из файла skin/&lt;скин&gt;/adv.properties
 * домашней папки: ключ "&lt;место&gt;.&lt;id услуги&gt;" или "&lt;место&gt;" (для всех услуг), значение -
 * id баннера из справочника баннеров.
 */
public final class AdvExtractor {

	private static final Logger log = Logger.getLogger("gui");
	private static final AdvExtractor instance = new AdvExtractor();

	private AdvExtractor() {
	}

	public static AdvExtractor getInstance() {
		return instance;
	}

	/**
	 * Баннер места для услуги или null, если он не назначен или не найден в справочнике.
	 */
	public AdvDescription extract(String skinCode, String place, int serviceId) {
		// Read on every call, so edits to adv.properties apply at once.
		Properties p = load(skinCode);
		// A key for the service wins over the key of the place.
		String id = p.getProperty(place + "." + serviceId);
		if (id == null) {
			id = p.getProperty(place);
		}
		// An empty value under the service key gives no banner even when the place key has one.
		if (id == null || id.trim().isEmpty()) {
			return null;
		}
		try {
			int bannerId = Integer.parseInt(id.trim());
			Banner[] banners = ReferenceManager.getInstance().getBanners();
			if (banners != null) {
				for (Banner b : banners) {
					if (b != null && b.getId() == bannerId) {
						return new AdvDescription(b, ContentType.byUrl(b.getUrl()));
					}
				}
			}
			// An id missing from the catalogue gives null and a log line.
			log.info("Banner " + bannerId + " for " + place + " not found");
		} catch (NumberFormatException ex) {
			log.warn("Wrong banner id for " + place + ": " + id);
		} catch (ReferenceException ex) {
			log.error("Can't get banners", ex);
		}
		return null;
	}

	private Properties load(String skinCode) {
		Properties p = new Properties();
		// A missing file means no assignments, so every place gets null.
		File f = new File(PathUtils.getAppHome() + "/skin/" + skinCode + "/adv.properties");
		if (f.isFile()) {
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			} catch (IOException ex) {
				log.error("Can't read " + f, ex);
			}
		}
		return p;
	}
}
