/*
 * Checks operator credentials against the server user list from ReferenceManager. It also decides
 * which admin tabs and buttons a user's access list allows. The constants are the tab and button
 * names searched for in that list. Both login methods return the first user, in list order, whose
 * login and stored hash match. They return null on any failure or when nothing matches.
 */
package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.ServerUser;

public class UsersUtil {
    
    //Табы и кнопки
    public static final String TAB_MAIN = "main";
    public static final String TAB_KKM = "kkm";
    public static final String TAB_COLLECTION = "collection";
        public static final String TAB_LOG = "log";
        public static final String TAB_CASH = "cash";
    public static final String TAB_PAYMENTS = "payments";
    public static final String TAB_STATES = "states";
    public static final String TAB_HOPPER = "hopper";
    public static final String BTN_CALIBRATE = "calibrate";
    public static final String BTN_NOTE_COLLECTION = "cashMoneyCollection";
    public static final String BTN_COIN_COLLECTION = "coinMoneyCollection";
    public static final String BTN_COIN_HOPPER_COLLECTION = "coinHopperMoneyCollection";
    public static final String BTN_CHECK_BALANCE = "checkBalance";
    public static final String BTN_CLOSE_SOFTWARE = "closeSoftware";
    public static final String BTN_UPDATE_BUTTON = "update";
    public static final String BTN_LOCAL_UPDATE_BUTTON = "localUpdate";
    public static final String BTN_MINIMIZE_SOFTWARE = "minimizeSoftware";
    public static final String BTN_POWEROFF_TERMINAL = "poweroffTerminal";
    public static final String BTN_REBOOT_TERMINAL = "rebootTerminal";
    public static final String BTN_RESTART_SOFTWARE = "restartSoftware";
    public static final String BTN_START_CONFIG = "startConfig";
    public static final String BTN_TEST_NETWORK = "testNetwork";
    public static final String BTN_TEST_PRINTER = "testPrinter";
    public static final String BTN_OPEN_CTRL_PANEL = "controlPanel";
    public static final String BTN_UNLOAD_PAYMENTS = "unloadPayments";
    public static final String BTN_TEST_SELL = "testSell";
    public static final String BTN_X_REPORT = "xReport";
    public static final String BTN_Z_REPORT = "zReport";
    public static final String BTN_Z_REPORT_MEM = "zReportMem";
    public static final String BTN_Z_DATE_RANGE = "printDateRange";
    public static final String BTN_TEST_FISCAL_CLIENT = "testFiscalClient";
    
    
    /**
     * На входе пароль в открытом виде, md5 считается здесь
     */
    public static ServerUser authentication(String login, String password) {
        String passwordMd5 = "";
        ServerUser[] users;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // Bytes come from the platform default charset, so the hash of a non-ASCII password
            // depends on that charset. A null password throws here.
            byte[] result = md.digest(password.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte bt:result) {
                // Masking gives 0..255, so each byte becomes two lowercase hex digits (-1 gives
                // ff, 10 gives 0a), 32 digits in all.
                sb.append(String.format("%02x", bt & 0xff));
            }
            passwordMd5 = sb.toString();
        } catch (NoSuchAlgorithmException ex) {
            // Lookup failures return null rather than throwing, the same result as a wrong
            // password.
            return null;
        }

        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }
              
        if (users != null && users.length > 0) {
            if (!passwordMd5.isEmpty()) {
                for (ServerUser su:users) {
                    // Logins are compared case-sensitively; a null login throws once the list is
                    // non-empty.
                    if (login.equals(su.getLogin()) && passwordMd5.equals(su.getPassword())) {
                        return su;
                    }
                }
            }
        }
        return null;
    }    
    
    /**
     * На входе должен быть уже посчитанный шифр md5
     */
    public static ServerUser authenticationByMD5(String login, String passwordMd5) {
        // The hash is compared as given and case-sensitively, so it must use the same hex form as
        // the stored password.
        if (passwordMd5==null || passwordMd5.isEmpty()) {
            return null;
        }
        ServerUser[] users = null;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }
        if (users != null && users.length > 0) {
            if (!passwordMd5.isEmpty()) {
                for (ServerUser su:users) {
                    if (login.equals(su.getLogin()) && passwordMd5.equals(su.getPassword())) {
                        return su;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Requires the tab name followed by a colon anywhere in the access list. This is a substring
     * test, so "log:" is also found inside "catalog:".
     */
    public static boolean canShowTab(ServerUser user, String tabName) {
        if (user == null || tabName == null) {
            return false;
        }
        // A user with no access list sees nothing.
        if (user.getAccessList() == null || user.getAccessList().isEmpty()) {
            return false;
        }
        return user.getAccessList().contains(tabName + ":");
    }
    
    public static boolean canShowButton(ServerUser user, String tabName, String buttonName) {
        if (user == null || buttonName == null || tabName == null) {
            return false;
        }
        if (user.getAccessList() == null || user.getAccessList().isEmpty()) {
            return false;
        }
        // The names go into the pattern unescaped. The button must follow "tab:" with no colon in
        // between: for "main:calibrate,xReport", tab main allows xReport. A name also matches as a
        // prefix, so zReport passes when only zReportMem is listed.
        return user.getAccessList().matches("^.*" + tabName + ":[^:]*" + buttonName + ".*$");
    }
}
