package ru.torteza.parser.uni;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.form.Form;
import ru.torteza.parser.ParseException;

/**
 * Формы услуг по коду: файл {@code <код>_<язык>.xml} папки форм, иначе {@code <код>.xml}. Разобранные
 * формы запоминаются; файл перечитывается, если изменился.
 */
public class FormStore {

	private static final Logger log = Logger.getLogger(FormStore.class);

	private final File formsDir;
	private final File autoCompleteDir;
	private final Map<File, Form> forms = new HashMap<File, Form>();
	private final Map<File, Long> modified = new HashMap<File, Long>();

	public FormStore(File formsDir, File autoCompleteDir) {
		this.formsDir = formsDir;
		this.autoCompleteDir = autoCompleteDir;
	}

	/**
	 * The lookup order is the same as for scenarios: <code>_<language>.xml, then <code>.xml.
	 */
	public synchronized Form getForm(short code, Locale locale) throws FormNotFoundException {
		File file = locale == null ? null : new File(formsDir, code + "_" + locale.getLanguage() + ".xml");
		if (file == null || !file.isFile()) {
			file = new File(formsDir, code + ".xml");
		}
		if (!file.isFile()) {
			throw new FormNotFoundException("Form not found: " + code);
		}
		Form form = forms.get(file);
		if (form == null || modified.get(file) != file.lastModified()) {
			try {
				form = Parser.getForm(file, code, autoCompleteDir);
			} catch (ParseException ex) {
				log.error("Error parsing form " + file, ex);
				throw new FormNotFoundException("Form " + code + " can't be parsed: " + ex.getMessage(), ex);
			}
			forms.put(file, form);
			modified.put(file, file.lastModified());
		}
		return form;
	}
}
