package ru.torteza.hardware.device.print.render2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.print.render2.op.OperationRender;
import ru.torteza.hardware.device.print.render2.op.TemplateOperationRender;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.system.util.PathUtils;

/**
 * Создает рендеры документов по шаблонам из каталога templates домашней папки.
 * Шаблон сначала ищется в подкаталоге с именем типа устройства (templates/&lt;DeviceType&gt;/),
 * затем в templates/.
 */
public class RenderFactory {

	/** шаблон чека по умолчанию */
	public static final String DEFAULT_RENDER = "check";

	private RenderFactory() {
	}

	public static String getTemplatesDir() {
		return PathUtils.getAppHome() + File.separator + "templates";
	}

	/**
	 * Рендер чека операции.
	 *
	 * @param deviceType тип принтера, может быть null
	 * @param renderName имя шаблона, null - шаблон по умолчанию
	 */
	public static OperationRender createOperationRender(DeviceType deviceType, String renderName, Locale locale) {
		// A null or blank name selects the default template; other names are trimmed, so " promo "
		// looks up "promo".
		String name = renderName == null || renderName.trim().isEmpty() ? DEFAULT_RENDER : renderName.trim();
		String[] found = find(deviceType, name, locale);
		// A missing named template falls back to the default one before giving up.
		if (found == null && !DEFAULT_RENDER.equals(name)) {
			found = find(deviceType, DEFAULT_RENDER, locale);
		}
		// Without any template the render is still built, but its process then returns null.
		if (found == null) {
			return new TemplateOperationRender(getTemplatesDir(), null, locale);
		}
		return new TemplateOperationRender(found[0], found[1], locale);
	}

	/**
	 * Рендерит произвольный документ по шаблону name. В шаблоне кроме data доступны sf, df, now.
	 *
	 * @return страницы документа или null, если шаблон не найден
	 */
	public static String[] renderTemplate(DeviceType deviceType, String name, Locale locale, Map<String, Object> data) {
		// There is no fallback to the default template here.
		String[] found = find(deviceType, name, locale);
		if (found == null) {
			return null;
		}
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("sf", SumFormatter.class);
		ctx.put("df", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"));
		ctx.put("now", new Date());
		ctx.put("locale", locale);
		// Put last, so a data key such as "now" or "sf" replaces the built-in value; data must not
		// be null.
		ctx.putAll(data);
		return new TemplateEngine(found[0]).merge(found[1], ctx);
	}

	/** @return {каталог, файл} или null */
	private static String[] find(DeviceType deviceType, String name, Locale locale) {
		String base = getTemplatesDir();
		if (deviceType != null) {
			// The device subdirectory wins even if the shared directory holds a closer locale
			// match.
			String dir = base + File.separator + deviceType.toString();
			String file = TemplateEngine.findTemplate(dir, name, locale);
			if (file != null) {
				return new String[] { dir, file };
			}
		}
		String file = TemplateEngine.findTemplate(base, name, locale);
		return file == null ? null : new String[] { base, file };
	}
}
