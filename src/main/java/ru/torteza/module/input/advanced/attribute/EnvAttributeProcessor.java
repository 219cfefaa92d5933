/*
 * Resolves an attribute code into an InputElement holding a title and a rendered value. getValue
 * maps the code to an alias through alias.properties, which is loaded once and cached, and fills a
 * shared data map with the given service and the current point and dealer. It then renders
 * "$alias" through TemplateProcessor against that map. If the text comes back unchanged, no
 * element is built and null is returned. The title comes from Messages and falls back to the
 * alias.
 */
package ru.torteza.module.input.advanced.attribute;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ru.torteza.input.model.InputElement;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Dealer;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.service.Service;
import ru.torteza.system.util.TemplateProcessor;

public final class EnvAttributeProcessor {

    private static final String POINT = "point";
    private static final String SERVICE = "service";
    private static final String DEALER = "dealer";
    private static final String PACKAGE_PATH = "/ru/torteza/module/input/advanced/attribute";
    /**
     * Filled on first use and never reloaded; if reading the resource throws IOException the cache
     * stays an empty map, so every code then acts as its own alias.
     */
    private static Map<String, String> aliasMap;
    /**
     * One map shared by all calls; buildDataMap overwrites its three keys each time, so no value
     * from an earlier call survives.
     */
    private static Map<String, Object> data;

    /**
     * A null code gives null. A code with no alias entry is used as its own alias, so a code "x"
     * with no entry renders "$x".
     */
    public static InputElement getValue(String code, Locale locale, Service service) {
        if (code!=null){
            String alias = getAliasMap().get(code);
            if (alias==null){  // It is code, not alias.
                alias = code;
            }
            return getValue(code,alias,locale,buildDataMap(service));
        }
        else return null;
    }

    /**
     * Messages.get returns the code when the bundle value is empty and null when the key or bundle
     * is missing; only the null or empty case falls back to the alias as title.
     */
    private static InputElement getValue(String code, String alias, Locale locale, Map<String, Object> data) {
        String title = Messages.get(alias, code, locale);
        if (title == null || title.isEmpty()) {
            title = alias; // try alias or code as title, if title not found.
        }
        String velocityCode = "$" + alias;
        String value = TemplateProcessor.processText(velocityCode, data, null);
        // Equality with the input means processing left "$alias" as it was, so null is returned
        // instead of an element whose value is the raw reference.
        if (!velocityCode.equals(value)) {
            return new InputElement(code, title, value);
        } else {
            return null;
        }
    }

    /**
     * If ReferenceManager throws, point and dealer are still written as null, replacing whatever
     * the previous call stored.
     */
    private static Map<String,Object> buildDataMap(Service service){
        if (data==null){
            data = new HashMap<String, Object>();
        }
        Point point = null;
        Dealer dealer = null;
        try{
            point = ReferenceManager.getInstance().getPoint();
            dealer = ReferenceManager.getInstance().getDealer();
        } catch (ReferenceException ex){}
        data.put(SERVICE,service);
        data.put(POINT,point);
        data.put(DEALER,dealer);
        return data;
    }

    /**
     * Every property key and value is turned into a String with String.valueOf before it is
     * cached.
     */
    private static Map<String, String> getAliasMap() {
        if (aliasMap == null) {
            Map<String, String> tmpMap = new HashMap<String, String>();
            try {
                Properties prop = new Properties();
                prop.load(EnvAttributeProcessor.class.getResourceAsStream(PACKAGE_PATH + "/alias.properties"));
                for (Map.Entry<Object, Object> e : prop.entrySet()) {
                    tmpMap.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }

            } catch (IOException ioex) {
            }
            aliasMap = tmpMap;
        }
        return aliasMap;
    }
}
