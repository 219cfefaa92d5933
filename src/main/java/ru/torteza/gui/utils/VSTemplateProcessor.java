package ru.torteza.gui.utils;

import java.io.File;
import java.io.StringWriter;
import java.util.Date;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;

/**
 * Обработка шаблонов Velocity (тексты оферты, справки) из папки. В шаблоне доступна текущая
 * дата ($date).
 */
public class VSTemplateProcessor {

	private static final Logger log = Logger.getLogger("gui");

	private final String dir;
	private final VelocityEngine engine;

	/**
	 * @param dir папка, относительно которой задаются пути шаблонов
	 */
	public VSTemplateProcessor(String dir) {
		this.dir = dir;
		engine = new VelocityEngine();
		Properties p = new Properties();
		p.setProperty("resource.loader", "file");
		p.setProperty("file.resource.loader.path", dir);
		p.setProperty("input.encoding", "UTF-8");
		p.setProperty("output.encoding", "UTF-8");
		// Velocity's own logging is turned off; errors reach the log only through process.
		p.setProperty("runtime.log.logsystem.class", "org.apache.velocity.runtime.log.NullLogChute");
		try {
			engine.init(p);
		} catch (Exception ex) {
			// The processor cannot work if initialization fails, so construction fails too.
			throw new IllegalStateException("Velocity init error: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Текст шаблона или null, если файла нет или шаблон не обработан.
	 */
	public String process(String path) {
		// Checked first, so a missing file returns null without an error in the log.
		if (path == null || !new File(dir, path).isFile()) {
			return null;
		}
		try {
			Template t = engine.getTemplate(path, "UTF-8");
			// A fresh context is made on each call, so $date is the time of this call.
			VelocityContext ctx = new VelocityContext();
			ctx.put("date", new Date());
			StringWriter w = new StringWriter();
			t.merge(ctx, w);
			return w.toString();
		} catch (Exception ex) {
			log.error("Template error " + path + ": " + ex.getMessage());
			return null;
		}
	}
}
