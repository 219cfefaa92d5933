/*
 * Snack machine helpers: a cached check of whether the machine API class can be loaded, and
 * readers for two configuration files in the SNACK_MACHINE folder under the application home, both
 * decoded as cp1251. products.cfg has one comma-separated snack per line and becomes a map keyed
 * by snack id; products_hot.cfg has one snack id per line in priority order. Both readers stop at
 * the first line that fails and return what they had read before it, or an empty collection if the
 * file cannot be opened.
 */
package ru.torteza.module.input.ntssnack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import ru.torteza.system.util.PathUtils;

import snack.machine.model.Snack;

/**
 * Утильный класс для работы с snackomat
 */
public class SnackMachineUtil {

    /**
     * Null until the first check, then holds the cached answer; it is only touched inside the
     * synchronized method.
     */
    private static Boolean SM_PRESENT = null;
    private static final String SM_FOLDER_NAME = "SNACK_MACHINE";

    /**
     * Column indexes in a products.cfg line; columns 1 to 4 are not read, and a line needs at
     * least 9 fields.
     */
    private static final int N_ID = 0;
    private static final int N_COST = 5;
    private static final int N_NAME = 6;
    private static final int N_FULLNAME = 7;
    private static final int N_DESCRIPTION = 8;


    public static synchronized boolean isSnackMachinePresent() {

        if (SM_PRESENT != null) {
            return SM_PRESENT;
        }
        try {
            // Class.forName also initializes the class; any error other than
            // ClassNotFoundException propagates and leaves the cache null.
            Class.forName("snack.machine.api.SnackMachineAPI");
            SM_PRESENT = true;
        } catch (ClassNotFoundException ex) {
            SM_PRESENT = false;
        }

        return SM_PRESENT;
    }

    /**
     * метод формирования карты снеков из файла products.cfg, поля в строке разделены запятыми
     * @return карта снеков по идентификатору
     */
    static Map<Integer, Snack> getSnackConfigData() {
        Map<Integer, Snack> snacksData = new HashMap<Integer, Snack>();

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(PathUtils.getAppHome() + File.separator + SM_FOLDER_NAME + File.separator + "products.cfg"), "cp1251"));
            String s = null;
            while ((s = br.readLine()) != null) {
                Snack snack1 = createSnackByCfgString(s);
                // A repeated id replaces the earlier entry, so the last line for an id wins.
                snacksData.put(snack1.getId(), snack1);
            }
        } catch (Exception e) {
            // возвращаем то, что успели прочитать
        } finally {
            IOUtils.closeQuietly(br);
        }
        return snacksData;
    }

    private static Snack createSnackByCfgString(String s) {
        // Fields are split on commas and trimmed; for example, "12,a,b,c,d, 45.50 ,Tea,Green
        // tea,Hot" gives id 12, cost 45.5 and name "Tea".
        String[] ss = s.split(",");
        int id = Integer.parseInt(ss[N_ID].trim());
        double cost = Double.parseDouble(ss[N_COST].trim());
        String snackName = ss[N_NAME].trim();
        String snackFullName = ss[N_FULLNAME].trim();
        String description = ss[N_DESCRIPTION].trim();

        return new Snack(id, cost, snackName, snackFullName, description);
    }

    /**
     * метод для загрузки списка снеков в порядке горячих снеков
     * @return список идентификаторов снеков
     */
    public static List<Integer> getSnackPriority() {
        List<Integer> snacksPriority = new LinkedList<Integer>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(
                    new FileInputStream(PathUtils.getAppHome() + File.separator + SM_FOLDER_NAME + File.separator + "products_hot.cfg"), "cp1251"));
            String s = null;
            while ((s = br.readLine()) != null) {
                // Each line must be a bare integer; spaces or a blank line make parseInt throw,
                // which ends reading at that line.
                snacksPriority.add(Integer.parseInt(s));
            }
        } catch (Exception e) {
            // возвращаем то, что успели прочитать
        } finally {
            IOUtils.closeQuietly(br);
        }
        return snacksPriority;
    }
}
