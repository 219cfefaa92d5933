package ru.torteza.parser.adv;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;

/**
 * Сценарии услуг по коду: файл {@code <код>_<язык>.xml} папки сценариев, иначе {@code <код>.xml}.
 * Разобранные сценарии запоминаются; файл перечитывается, если изменился.
 */
public class ScenarioStore {

	private final File scenarioDir;
	private final File resourceDir;
	private final Map<File, Scenario> scenarios = new HashMap<File, Scenario>();
	private final Map<File, Long> modified = new HashMap<File, Long>();

	/**
	 * @param scenarioDir папка сценариев
	 * @param resourceDir папка вспомогательных файлов сценариев (автодополнение, кодировки)
	 */
	public ScenarioStore(File scenarioDir, File resourceDir) {
		this.scenarioDir = scenarioDir;
		this.resourceDir = resourceDir;
	}

	/**
	 * The locale-specific file is tried first. For code 42 and a Russian locale, 42_ru.xml is
	 * tried, then 42.xml; a null locale goes straight to 42.xml.
	 */
	public synchronized Scenario getScenario(int code, Locale locale) throws ParseException {
		File file = locale == null ? null : new File(scenarioDir, code + "_" + locale.getLanguage() + ".xml");
		if (file == null || !file.isFile()) {
			file = new File(scenarioDir, code + ".xml");
		}
		if (!file.isFile()) {
			throw new ParseException("Scenario not found: " + code);
		}
		// The cache is keyed by file, so each language variant is parsed and kept on its own. Both
		// maps are guarded by synchronized.
		Scenario s = scenarios.get(file);
		// The file is parsed again when its timestamp differs from the stored one. A failed parse
		// leaves the maps unchanged, so the next call tries again.
		if (s == null || modified.get(file) != file.lastModified()) {
			s = Parser.parse(file);
			scenarios.put(file, s);
			modified.put(file, file.lastModified());
		}
		return s;
	}
}
