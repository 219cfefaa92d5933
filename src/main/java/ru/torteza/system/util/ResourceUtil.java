package ru.torteza.system.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Списки из файлов ресурсов домашней папки.
 */
public class ResourceUtil {

	private static final Logger log = Logger.getLogger(ResourceUtil.class);

	/** Файл по умолчанию со списком портов, которые не надо сканировать. */
	public static final String PORTS_BLACKLIST = "resources/ports-blacklist.txt";

	private ResourceUtil() {
	}

	/**
	 * Порты, которые не надо сканировать: по одному имени в строке, строки с # - комментарии.
	 *
	 * @param fileName файл списка; null - {@link #PORTS_BLACKLIST} домашней папки
	 * @return имена портов; пустой список, если файла нет
	 */
	public static List<String> getPortsBlacklist(String fileName) {
		// An explicit name is used as given, relative to the working folder, not the home folder.
		File f = fileName != null ? new File(fileName) : PathUtils.getFilePath(PORTS_BLACKLIST);
		List<String> ports = new ArrayList<>();
		if (!f.isFile()) {
			return ports;
		}
		try {
			// readAllLines reads everything before returning, so any read error, including invalid
			// UTF-8, leaves the list empty.
			for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
				String port = line.trim();
				// Indented "#" lines count as comments after trimming; text after a name on the
				// same line is kept as part of it.
				if (!port.isEmpty() && !port.startsWith("#")) {
					ports.add(port);
				}
			}
		} catch (Exception ex) {
			log.error("Ошибка чтения списка портов " + f + ": " + ex.getMessage());
		}
		return ports;
	}
}
