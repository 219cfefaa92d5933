/*
 * Static entry points that produce forms. Numbered forms come from a shared store, while custom
 * and utility forms are parsed straight from files with form code 0 and the shared autocomplete
 * path.
 */
package ru.torteza.module.input.universal;

import java.io.File;
import java.util.Locale;

import ru.torteza.input.model.form.Form;
import ru.torteza.module.Paths;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.uni.FormNotFoundException;
import ru.torteza.parser.uni.FormStore;
import ru.torteza.parser.uni.Parser;
import ru.torteza.system.util.PathUtils;

public class FormHelper {

    private static final FormStore store = new FormStore(Paths.getFormsPath(), Paths.getAutoCompletePath());

    public static Form parseForm(int code, Locale locale) throws FormNotFoundException {
        // The int code is narrowed to short before the store lookup.
        return store.getForm((short) code, locale);
    }

    public static Form parseCustom(File file, Locale locale) throws ParseException {
        return Parser.getForm(file, (short) 0, Paths.getAutoCompletePath());
    }

    public static Form parseUtility(String name, Locale locale) throws ParseException {
        // For name "fee" and an English locale, this reads fee_en.xml. Any failure there leaves
        // form null and falls back to fee.xml, whose parse errors are thrown to the caller.
        File file = new File(PathUtils.getAppHome() + "/resources/utility/" + name + "_" + locale.getLanguage() + ".xml");
        Form form = null;
        try {
            form = Parser.getForm(file, (short) 0, Paths.getAutoCompletePath());
        } catch (Exception ex) {
            // fall back to the form without a language suffix
        }
        if (form == null) {
            file = new File(PathUtils.getAppHome() + "/resources/utility/" + name + ".xml");
            form = Parser.getForm(file, (short) 0, Paths.getAutoCompletePath());
        }
        return form;
    }

    public static void tryPreloadForms() {
    }
}
