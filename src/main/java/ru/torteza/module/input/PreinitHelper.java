package ru.torteza.module.input;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.form.Form;
import ru.torteza.module.Paths;
import ru.torteza.parser.uni.Parser;
import ru.torteza.system.util.PathUtils;

/**
 * Класс вычитывает и кеширует в памяти ввод для различных признаков Preinit
 * Нужен для того, чтобы не создавать каждый раз новый не измененный ввод
 * Для кеширования используется *SoftReference*, чтобы не вызвать переполнение памяти
 */
public class PreinitHelper {

    /**
     * A missing key means the resource has not been looked up; a null entry means the file was not
     * found, so it is not read again.
     */
    private static Map<String, SoftReference<Form>> forms = new HashMap<String, SoftReference<Form>>();
    private static Logger log = Logger.getLogger("pay");

    /**
     * Кеширует форму
     * @param code признак Preinit
     * @param locale язык ввода по умолчанию
     * @return Map<String, InputElement> - мэпинг полей формы
     * ПОЛЯ МОГУТ БЫТЬ NULL!!!
     */
    public static Map<String, InputElement> getItems(int code, Locale locale) {
        // Returns null when the form or its field list is absent; fields are keyed by element key
        // in form order.
        Form form = getForm(code, locale);
        if (form == null || form.getScreenSequence() == null || form.getScreenSequence().getFields() == null) return null;
        Map<String, InputElement> map = new LinkedHashMap<String, InputElement>();
        for (InputElement ie : form.getScreenSequence().getFields())
            map.put(ie.getKey(), ie);
        return map;
    }

    public static Map<String, String> getItemsData(int code, Locale locale) {
        Form form = getForm(code, locale);
        if (form == null || form.getScreenSequence() == null || form.getScreenSequence().getFields() == null) return null;
        Map<String, String> map = new LinkedHashMap<String, String>();
        for (InputElement ie : form.getScreenSequence().getFields())
            map.put(ie.getKey(), ie.getValue());
        return map;
    }


    /**
     * Tries the locale-specific file first, e.g. language "ru" gives suffix "_ru", then falls back
     * to the file without suffix.
     */
    private static Form getForm(int code, Locale locale) {
        if (locale == null)
            locale = Locale.getDefault();

        Form form = getForm(code, "preinit", "_" + locale.getLanguage());
        if (form != null)
            return form;
        form = getForm(code, "preinit", "");
        return form;
    }


    private static Form getForm(int code, String path, String suffix) {
        // Cache id is code, path and suffix joined, e.g. 5, "preinit", "_ru" gives "5preinit_ru".
        String id = "" + code + path + suffix;
        log.info("Search: " + id);
        if (forms.containsKey(id)) {
            SoftReference<Form> srf = forms.get(id);
            if (srf != null) {
                Form f = srf.get();
                // The cached form was collected, so the file is read again; a failed read stores a
                // reference to null.
                if (f == null) {
                    log.info("SoftReference go out: " + path + suffix);
                    f = readFormRes(code, path, suffix);
                    forms.put(id, new SoftReference<Form>(f));
                }
                return f;
            }
        }
        else {
            Form f = readFormRes(code, path, suffix);
            if (f != null) {
                forms.put(id, new SoftReference<Form>(f));
                return f;
            }
            forms.put(id, null); // Если в ресурсах нет файла Preinit_code.xml то чтобы второй раз его не искать - заносим null
        }
        return null;
    }

    /**
     * @return Form or null
     */
    private static Form readFormRes(int code, String path, String postfix) {
        Form form = null;
        try {
            form = Parser.getForm(new File(PathUtils.getAppHome()+"/resources/utility/" + path + postfix + ".xml"), (short) code, Paths.getAutoCompletePath());
        } catch (Exception ex) {
            Logger.getLogger("pay").info(ex.getMessage());
        }
        return form;
    }
}
