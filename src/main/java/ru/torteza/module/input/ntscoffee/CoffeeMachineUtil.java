/*
 * Detects whether the coffee machine API class can be loaded, caching the answer for the life of
 * the process. It also loads ingredient and box names from resources/ingredients.properties as
 * UTF-8.
 */
package ru.torteza.module.input.ntscoffee;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.io.IOUtils;

import ru.torteza.system.util.PathUtils;

public class CoffeeMachineUtil {
    /**
     * Null until the first check, then fixed to the answer found.
     */
    private static Boolean CM_PRESENT;

    public static synchronized boolean isCoffeeMachinePresent() {
        if (CM_PRESENT != null)
            return CM_PRESENT;
        try {
            // Any Throwable, including linkage errors, counts as the API being absent.
            Class.forName("coffee.machine.api.CoffeeMachineAPI");
            CM_PRESENT = true;
        } catch (Throwable th) {
            CM_PRESENT = false;
        }
        return CM_PRESENT;
    }

    /**
     * Never returns null. If loading fails, the result is whatever was read before the failure,
     * possibly empty, and the stream is closed quietly in finally.
     */
    static Properties getIngredients() {
        Properties ingredientsNames = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(PathUtils.getAppHome() + File.separator + "resources" + File.separator
                    + "ingredients.properties");
            ingredientsNames.load(new InputStreamReader(fis, "utf-8"));
        } catch (Throwable e) {
            //do nothing
        } finally {
            IOUtils.closeQuietly(fis);
        }
        return ingredientsNames;
    }
}
