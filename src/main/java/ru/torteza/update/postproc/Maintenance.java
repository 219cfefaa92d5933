package ru.torteza.update.postproc;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Правила обслуживания, пришедшие с обновлением: файл maintenance.rules в папке обновления,
 * по строке на правило; пустые строки и строки с # пропускаются. Правило
 * {@code delete <путь>} удаляет файл или папку по пути относительно домашней папки. Пути,
 * выходящие за домашнюю папку, не обслуживаются.
 */
public class Maintenance {

	private static final Logger log = Logger.getLogger(Maintenance.class);

	/** Имя файла правил */
	public static final String RULES = "maintenance.rules";

	/**
	 * Применяет правила и удаляет файл правил, если все применены.
	 *
	 * @param home      домашняя папка
	 * @param updateDir папка обновления с файлом правил
	 * @return false, если какое-то правило не удалось применить
	 */
	public boolean serve(File home, File updateDir) {
		File rules = new File(updateDir, RULES);
		if (!rules.isFile()) {
			log.info("No maintenance rules");
			return true;
		}
		List<String> lines;
		try {
			lines = FileUtils.readLines(rules, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			log.error("Can't read " + rules, ex);
			return false;
		}
		boolean success = true;
		for (String line : lines) {
			String rule = line.trim();
			if (rule.isEmpty() || rule.startsWith("#")) {
				continue;
			}
			// Splits at the first whitespace run only, so a path may hold spaces: "delete lib/old
			// dir" gives the path "lib/old dir". The keyword matches in any case.
			String[] parts = rule.split("\\s+", 2);
			if (parts.length < 2 || !"delete".equalsIgnoreCase(parts[0])) {
				log.error("Unknown rule: " + rule);
				success = false;
				continue;
			}
			// A failed rule does not stop the rest; it only marks the whole run as failed.
			success &= delete(home, parts[1].trim());
		}
		// The rules file stays while any rule failed, so every rule runs again next time. A target
		// already gone counts as done, so a rerun of delete does no harm.
		if (success && !rules.delete()) {
			log.warn("Can't remove " + rules);
		}
		return success;
	}

	private boolean delete(File home, String path) {
		try {
			File base = home.getCanonicalFile();
			File target = new File(base, path).getCanonicalFile();
			// Canonical paths resolve ".." and links first. The separator in the prefix keeps
			// "/opt/app2" from passing as inside "/opt/app". The home folder itself is refused
			// too.
			if (target.equals(base) || !target.getPath().startsWith(base.getPath() + File.separator)) {
				log.error("Path outside of home: " + path);
				return false;
			}
			if (!target.exists()) {
				return true;
			}
			FileUtils.forceDelete(target);
			log.info("Removed: " + target);
			return true;
		} catch (IOException ex) {
			log.error("Can't remove " + path, ex);
			return false;
		}
	}
}
