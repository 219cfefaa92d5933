/*
 * Loads utility scenarios from XML files under the application home. It keeps them in a static
 * cache shared by every instance, keyed by path plus language suffix. A lookup tries the locale's
 * language file first, then the file without a suffix, and throws if neither yields a scenario.
 */
package ru.torteza.module.input.template;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.Parser;
import ru.torteza.system.util.PathUtils;

public class UtilityHelper {
    /**
     * Values are soft references, so cached scenarios can be reclaimed when memory runs low. A
     * null value records a file that failed to load, so later lookups return null without reading
     * it again.
     */
    private static Map<String, SoftReference<Scenario>> forms = new HashMap<String, SoftReference<Scenario>>();
    private static Logger log = Logger.getLogger("pay");
    private String path;

    public UtilityHelper(String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path require");
        }
        this.path = path;
    }

    public Scenario getScenario(Locale locale) throws Exception {
        if (locale == null) {
            locale = Locale.getDefault();
        }
        // For path "bills" and a German locale, the cache key "bills_de" is tried before "bills".
        Scenario form = getScenario("_" + locale.getLanguage());
        if (form != null) return form;
        form = getScenario("");
        if (form != null) return form;

        throw new Exception("Can't parce form");
    }

    private Scenario getScenario(String suffix) {
        String id = "" + path + suffix;
        log.info("Search: " + id);
        if (forms.containsKey(id)) {
            SoftReference<Scenario> srf = forms.get(id);
            if (srf != null) {
                Scenario f = srf.get();
                // The scenario was reclaimed, so it is parsed again and cached under a fresh
                // reference.
                if (f == null) {
                    log.info("SoftReference go out: " + path + suffix);
                    f = readScenarioRes(suffix);
                    forms.put(id, new SoftReference<Scenario>(f));

                }
                return f;
            }
        } else {
            Scenario f = readScenarioRes(suffix);
            if (f != null) {
                forms.put(id, new SoftReference<Scenario>(f));
                return f;
            } else {
                forms.put(id, null);
            }
        }
        return null;
    }

    private Scenario readScenarioRes(String postfix) {
        try {
            return Parser.parse(new File(PathUtils.getAppHome() + "/resources/utility/scenario/" + path + postfix + ".xml"));
        } catch (ParseException ex) {
            log.error("Error on parsing: " + ex.getMessage());
        }
        return null;
    }

}
