/*
 * Finds the card scenario form for a locale and caches parsed forms by id in soft references. The
 * language-specific file is tried before the plain one, and forms are parsed from XML files under
 * the application home's resources/utility/scenario directory.
 */
package ru.torteza.module.card;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.parser.adv.Parser;
import ru.torteza.system.util.PathUtils;

public class CardFormHelper
{

    /**
     * Keyed by path plus suffix. A null value marks a file that failed to load, so it is not
     * parsed again; a cleared reference leads to a reparse.
     */
    private static Map<String, SoftReference<Scenario>> forms = new HashMap<String, SoftReference<Scenario>>();

    private static Logger log = Logger.getLogger("pay");

    /**
     * A null locale means the default one. For German, card_de is looked up first and then card;
     * if neither gives a form, an Exception is thrown.
     */
    public static Scenario getScenario(Locale locale)
            throws Exception
    {
        if (locale == null)
        {
            locale = Locale.getDefault();
        }
        Scenario form = getScenario("card", locale, "_" + locale.getLanguage());
        if (form != null)
        {
            return form;
        }
        form = getScenario("card", locale, "");
        if (form != null)
        {
            return form;
        }

        throw new Exception("Can't parce form");
    }

    private static Scenario getScenario(String path, Locale locale, String suffix)
    {
        String id = "" + path + suffix;
        log.info("Search: " + id);
        if (forms.containsKey(id))
        {
            SoftReference<Scenario> srf = forms.get(id);
            if (srf != null)
            {
                Scenario f = srf.get();
                // The collector cleared the form, so it is read and cached again, and the result
                // may still be null.
                if (f == null)
                {
                    log.info("SoftReference go out: " + path + suffix);
                    f = readScenarioRes(path, suffix);
                    forms.put(id, new SoftReference<Scenario>(f));
                }
                return f;
            }
        } else
        {
            Scenario f = readScenarioRes(path, suffix);
            if (f != null)
            {
                forms.put(id, new SoftReference<Scenario>(f));
                return f;
            }
            else
            {
                // Remembering the miss makes later lookups of this id return null without reading
                // the file.
                forms.put(id, null);
            }
        }
        return null;
    }

    private static Scenario readScenarioRes(String path, String postfix)
    {
        try
        {
            return Parser.parse(new File(PathUtils.getAppHome()
                    + "/resources/utility/scenario/" + path + postfix + ".xml"));
        }
        catch (Exception ex)
        {
            log.error("Error on parsing: " + ex.getMessage());
            return null;
        }
    }

}
