/*
 * Looks up localized message strings by key. If the bundle failed to load or the key is missing,
 * the key itself is returned.
 */
package ru.torteza.app.messages;

import java.util.Locale;
import java.util.ResourceBundle;

public class AppB {

    private static ResourceBundle bundle;

    static {
        try{
            // Any failure is swallowed and leaves bundle null. get then hits a
            // NullPointerException, catches it and returns the key unchanged.
            bundle = ResourceBundle.getBundle("ru.torteza.app.messages.messages", Locale.getDefault());
        } catch(Throwable e) {
        }
    }

    public static String get(String id) {
        try{
            return bundle.getString(id);
        } catch(Throwable t) {
            return id;
        }
    }
}
