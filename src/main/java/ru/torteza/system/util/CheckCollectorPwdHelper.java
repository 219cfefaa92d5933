/*
 * Decides whether a collector password is configured and, if it is, shows the
 * panel.collector.password dialog and checks the entry against the server users and the point.
 * checkPassword stores its outcome in static fields that it resets on every call, then invokes
 * nextListener once the outcome is settled. Callers read the result through isPasswordSet,
 * isCorrectPassword, isCancel, isTimeout and getServerUser. A wrong entry reopens the dialog by
 * calling checkPassword again with the next attempt number.
 */
package ru.torteza.system.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.custom.CollectorPasswordPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomDialogListener;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPanel;
import ru.torteza.gui.screen.popup.dialog.custom.CustomPopupDialog;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.ModuleHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.Point;
import ru.torteza.reference.point.ServerUser;

public class CheckCollectorPwdHelper {

    private static final int MAX_ATTEMPS = 5;
    /**
     * These outcome fields are static and shared, so a second check started before nextListener
     * runs overwrites the first one's result.
     */
    private static boolean cancel;
    private static boolean timeout;
    private static boolean passwordSet;
    private static boolean correctPassword;
    private static ServerUser serverUser;
    private final static Logger log = Logger.getLogger("maintenance");

    public static void checkPassword( final ApplicationContext context,  final Runnable  nextListener,  final int attemp ) {
        cancel = false;
        timeout = false;
        correctPassword = false;
        serverUser = null;
        // Recomputed on each attempt. It is later set to false if the dialog cannot be built, so
        // that case reports the same as having no password.
        passwordSet = checkCollectorPwdSet();
        if (passwordSet) {
            if (attemp == 0) {
                log.info("Пароль инкассатора задан, показываю экран для ввода пароля");
            }
            try {
                CustomPanel cp = ComponentFactory.getInstance().createDialogPanel("panel.collector.password");
                if (cp != null) {
                    // The panel is marked as a retry on every attempt after the first.
                    if (cp instanceof CollectorPasswordPanel) {
                        ((CollectorPasswordPanel) cp).setFailAttemp(attemp != 0);
                    }
                    CustomPopupDialog dialog = new CustomPopupDialog(cp, 20, UserCase.Timeout);
                    dialog.addListener(new CustomDialogListener() {
                        @Override
                        public void onClose(Object data) {
                            if (data instanceof String) {
                                log.info("Проверяем введенный пароль");
                                // The entry is hashed to lowercase hex MD5 before any comparison,
                                // so stored passwords match only if they are held in that form.
                                String inputPwd = getMd5((String) data);
                                serverUser = getServerUser(inputPwd);
                                // A server user match is kept in serverUser. Otherwise the point's
                                // own password is tried, and serverUser stays null.
                                if (serverUser != null || checkPwdPoint(inputPwd)) {
                                    correctPassword = true;
                                    log.info("Пароль верный");
                                } else {
                                    log.info("Пароль неверный");
                                    // Attempts count from 0, so up to five dialogs are shown.
                                    // After a wrong entry on attempt 4 there is no retry,
                                    // correctPassword stays false and nextListener runs.
                                    if (attemp < 4){
                                        checkPassword(context, nextListener, attemp+1);
                                        // Returns so that nextListener is invoked only when the
                                        // last attempt's dialog closes.
                                        return;
                                    }
                                }
                            } else if (UserCase.Timeout.equals(data)) {
                                log.info("Истек таймаут на экране ввода пароля инкассатора");
                                timeout = true;
                            } else {
                                log.info("Отмена на экране ввода пароля инкассатора");
                                cancel = true;
                            }
                            ModuleHelper.invoke(nextListener);
                        }
                    });
                    UserAction.getInstance().update();
                    context.showDialog(dialog);
                } else {
                    passwordSet = false;
                    ModuleHelper.invoke(nextListener);
                }
            } catch (Exception ex) {
                log.error(ex);
                passwordSet = false;
                ModuleHelper.invoke(nextListener);
            }

        } else {
            log.info("Пароль инкассатора не задан");
            ModuleHelper.invoke(nextListener);
        }
    }

    private static boolean checkPwdServerUsers() {
        ServerUser[] users = null;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return false;
        }

        if (users != null && users.length > 0) {
            for (ServerUser su : users) {
                if (su.getCollectorPassword() != null && !su.getCollectorPassword().trim().isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean checkPwdPoint(String password) {
        try {
            Point point = ReferenceManager.getInstance().getPoint();
            if (point == null) {
                return false;
            } else {
                String pwd = point.getCollectorPassword();
                // A null password only tests that the point has a non-blank password; otherwise
                // the stored value must equal it exactly.
                if (pwd == null || pwd.trim().isEmpty() || (password != null && !pwd.equals(password))) {
                    return false;
                }
            }
        } catch (ReferenceException ex) {
            return false;
        }
        return true;
    }

    /**
     * True when any server user or the point has a non-blank collector password.
     */
    public static boolean checkCollectorPwdSet() {
        //проверяем на тип серверный пользователь
        return checkPwdServerUsers() || checkPwdPoint(null);
    }

    public static ServerUser getServerUser(String password) {
        ServerUser[] users = null;
        try {
            users = ReferenceManager.getInstance().getServerUsers();
        } catch (ReferenceException ex) {
            return null;
        }
        if (users != null && users.length > 0) {
            for (ServerUser su : users) {
                // An exact, case-sensitive match with no trimming; the first matching user in the
                // list wins.
                if (su.getCollectorPassword() != null && su.getCollectorPassword().equals(password)) {
                    return su;
                }
            }
        }
        return null;
    }

    private static String getMd5(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // getBytes uses the platform default charset, so non-ASCII passwords are hashed in
            // that encoding.
            byte[] result = md.digest(source.getBytes());
            StringBuilder sb = new StringBuilder();
            for (byte bt : result) {
                // Masking makes each byte non-negative so it prints as exactly two hex digits,
                // giving 32 characters in all.
                sb.append(String.format("%02x", bt & (int) 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException ex) {
        }
        // Reached only when the MD5 algorithm is unavailable.
        return null;
    }

    public static boolean isCancel() {
        return cancel;
    }

    public static boolean isTimeout() {
        return timeout;
    }

    public static boolean isCorrectPassword() {
        return correctPassword;
    }

    public static ServerUser getServerUser() {
        return serverUser;
    }

    public static boolean isPasswordSet() {
        return passwordSet;
    }
}
