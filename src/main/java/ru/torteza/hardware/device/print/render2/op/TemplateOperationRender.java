package ru.torteza.hardware.device.print.render2.op;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.print.render2.RenderData;
import ru.torteza.hardware.device.print.render2.TemplateEngine;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.operation.Operation;

/**
 * Рендер чека операции по шаблону Velocity. В шаблоне доступны: operation, data (RenderData),
 * adv (текст рекламы), locale, sf (SumFormatter), df (формат даты), now.
 */
public class TemplateOperationRender implements OperationRender {

	private static final Logger log = Logger.getLogger("print");

	private final TemplateEngine engine;
	private final String fileName;
	private final Locale locale;

	/**
	 * @param path каталог шаблонов
	 * @param fileName имя файла шаблона в каталоге (null - шаблона нет)
	 * @param locale язык чека
	 */
	public TemplateOperationRender(String path, String fileName, Locale locale) {
		// The engine is built even without a template file, so the warning can name the directory.
		this.engine = new TemplateEngine(path);
		this.fileName = fileName;
		this.locale = locale;
	}

	@Override
	public String[] process(Operation operation, RenderData data) {
		// Without a template every call logs a warning and returns null, meaning nothing to print.
		if (fileName == null || fileName.isEmpty()) {
			log.warn("Не найден шаблон чека в " + engine.getPath());
			return null;
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("operation", operation);
		ctx.put("data", data);
		// data may be null, and adv is then null too.
		ctx.put("adv", data == null ? null : data.getAdvertisement());
		ctx.put("locale", locale);
		ctx.put("sf", SumFormatter.class);
		// Each call gets a new format, so no SimpleDateFormat instance is shared between calls.
		ctx.put("df", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
		ctx.put("now", new Date());
		return engine.merge(fileName, ctx);
	}

	public String getFileName() {
		return fileName;
	}
}
