package ru.torteza.hardware.device.print.render2;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Слияние шаблона Velocity из каталога с данными. Страницы документа разделяются символом '\f'.
 */
public class TemplateEngine {

	private static final Logger log = Logger.getLogger("print");

	/** Разделитель страниц в тексте шаблона */
	public static final char PAGE_BREAK = '\f';

	/**
	 * Each instance has its own Velocity engine bound to the one directory given as path.
	 */
	private final VelocityEngine engine;
	private final String path;

	public TemplateEngine(String path) {
		this.path = path;
		engine = new VelocityEngine();
		engine.setProperty("resource.loader", "file");
		engine.setProperty("file.resource.loader.path", path);
		// With caching off, edited template files take effect on the next merge without a restart.
		engine.setProperty("file.resource.loader.cache", "false");
		engine.setProperty("input.encoding", "UTF-8");
		engine.setProperty("output.encoding", "UTF-8");
		engine.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.Log4JLogChute");
		engine.setProperty("runtime.log.logsystem.log4j.logger", "print");
		try {
			engine.init();
		} catch (Exception ex) {
			throw new IllegalStateException("Не удалось инициализировать шаблонизатор для " + path, ex);
		}
	}

	public String getPath() {
		return path;
	}

	/**
	 * Рендерит шаблон fileName из каталога шаблонизатора.
	 *
	 * @return страницы документа
	 */
	public String[] merge(String fileName, Map<String, Object> data) {
		VelocityContext context = new VelocityContext();
		for (Map.Entry<String, Object> e : data.entrySet()) {
			context.put(e.getKey(), e.getValue());
		}
		StringWriter writer = new StringWriter();
		try {
			Template template = engine.getTemplate(fileName, "UTF-8");
			template.merge(context, writer);
		} catch (Exception ex) {
			log.error("Ошибка рендеринга шаблона " + path + "/" + fileName, ex);
			return null;
		}
		return split(writer.toString());
	}

	/** Делит текст на страницы, пустые страницы отбрасываются */
	static String[] split(String text) {
		List<String> pages = new ArrayList<String>();
		// Empty and whitespace-only pages are dropped, and kept pages are not trimmed. Example:
		// "a\f\f b\f" gives ["a", " b"].
		for (String page : text.split(String.valueOf(PAGE_BREAK))) {
			if (!page.trim().isEmpty()) {
				pages.add(page);
			}
		}
		return pages.toArray(new String[pages.size()]);
	}

	/**
	 * Ищет файл шаблона name в каталоге path с учетом локали:
	 * name_ru_RU, name_ru, name, затем то же с расширением .vm (name_ru_RU.vm, name_ru.vm, name.vm).
	 *
	 * @return имя файла или null
	 */
	public static String findTemplate(String path, String name, java.util.Locale locale) {
		// locale may be null, in which case only name and name.vm are tried.
		if (path == null || name == null) {
			return null;
		}
		List<String> candidates = new ArrayList<String>();
		// All candidates without an extension come before any .vm one, so "check" beats
		// "check_ru_RU.vm".
		for (String ext : new String[] { "", ".vm" }) {
			if (locale != null) {
				candidates.add(name + "_" + locale.getLanguage() + "_" + locale.getCountry() + ext);
				candidates.add(name + "_" + locale.getLanguage() + ext);
			}
			candidates.add(name + ext);
		}
		for (String c : candidates) {
			if (new File(path, c).isFile()) {
				return c;
			}
		}
		return null;
	}
}
