/*
 * Renders Velocity templates from files, choosing the most specific localized file. Failures are
 * reported as problems instead of being thrown.
 */
package ru.torteza.system.util;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.app.event.EventCartridge;

import ru.torteza.app.ProblemNotifier;

public class TemplateProcessor {
    
    public static String processTextQuietly(String templatePath) {
        // Uses the default locale and no template variables.
        return processTextQuietly(templatePath, Locale.getDefault(), new HashMap<String, Object>());
    }
    
    public static String processTextQuietly(String templatePath, Locale locale, Map<String, Object> data) {
        if (templatePath == null) throw new NullPointerException("Template path is not found");
        if (locale == null) throw new NullPointerException("Locale path is not found");
        // Try language_country, then language, then the default template
        String path = MessageFormat.format(templatePath, "_" + locale.getLanguage() + "_" + locale.getCountry());
        if (!new File(path).canRead()) path = MessageFormat.format(templatePath, "_" + locale.getLanguage());
        if (!new File(path).canRead()) path = MessageFormat.format(templatePath, "");
        try {
            // The last candidate is read even when it is unreadable; the read error then triggers
            // the problem notice and an empty result.
            return processText(FileUtils.readFileToString(new File(path), "UTF-8"), data, path);
        } catch (IOException ex) {
            ProblemNotifier.notifyProblem("Error on locate template: " + path + ", error=" + ex.getMessage());
            return "";
        }
    }
    
    /**
     * data must not be null. Returns the output trimmed, or the unchanged input text when
     * evaluation throws.
     */
    public static String processText(String text, Map<String, Object> data, String path) {
        VelocityContext context = new VelocityContext();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            context.put(e.getKey(), e.getValue());
        }
        
        EventCartridge ec = new EventCartridge();
        ec.attachToContext(context);
        try {
            StringWriter sw = new StringWriter();
            Velocity.evaluate(context, sw, "", text);
            String result = sw.toString().trim();
            return result;
        } catch (Exception ex) {
            ProblemNotifier.notifyProblem("Error on parce template: " + path + ", error=" + ex.getMessage());
            return text;
        }
    }
}
