/*
 * Turns a reboot, power-off or restart request into a process exit with a matching code, but only
 * after waiting for payments and a state error to clear. Callers on any thread set the volatile
 * action field and notify a shared lock. One daemon checker thread, started when the singleton is
 * built, waits on that lock, takes and clears the action, then runs its waits and calls
 * System.exit. A newer request made before the checker reads the action replaces the older one.
 * The module type it waits on is pushed in through onChange.
 */
package ru.torteza.application;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.cash.Keeper;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.system.util.DaemonUtil;

/**
 * Класс организует "безопасную" перезагрузку ядра. <br/>
 * Ожидает какого-либо типа модулей.<br/>
 * Ожидает завершения проведения всех платежей.<br/>
 * Ожидает закрытия программных продуктов.<br/>
 * <br/>
 * <b>Для создания флага необходимо вызвать один из методов:</b><br/>
 * <pre>
 * public void reboot()
 * public void poweroff()
 * public void restart(int code)
 * public void restart(String cause)
 * </pre>
 */
public class SafeReboot implements ModuleTypeListener {

    /**
     * Restart code passed by SystemUpdateListener after a successful update.
     */
    public final static int RESTART_FOR_UPDATE = 17;
    public final static int RESTART_FOR_BVR_UPDATE = 40;
    public final static int POWEROFF = 15;

    public final static int ACTION_REBOOT = 1;
    public final static int ACTION_RESTART = 2;
    public final static int ACTION_POWEROFF = 3;

    /**
     * Built eagerly when the class loads, so the checker thread starts on first use of SafeReboot.
     */
    private static SafeReboot instance = new SafeReboot();

    private int moduleType;
    /**
     * 0 means no pending request; the public methods set it, and the checker clears it under the
     * lock.
     */
    private volatile int action;
    /**
     * Exit code for a restart; restart(String) leaves it unchanged, so it keeps the last
     * restart(int) value, or 0.
     */
    private volatile int restartCode;
    /**
     * Cause written to the exit flag on restart, where null skips the flag; it is never cleared,
     * so a later restart(int) still writes an earlier cause.
     */
    private volatile String restartCause;
    private Logger log;
    private final Object sync = new Object();

    private SafeReboot() {
        log = Logger.getLogger("app");
        // A daemon thread, so it does not keep the JVM alive on its own.
        Thread th = new Thread(new Checker(), "SaveRebootChecker");
        th.setDaemon(true);
        th.start();
    }

    public static SafeReboot getInstance() {
        return instance;
    }

    /**
     * Создает флаг перезагрузки
     */
    public void reboot() {
        log.info("Set reboot flag");
        // The flag is set before notifyAll so the woken Checker reads the new action. A call made
        // while the Checker is not in wait() is seen when it next checks the flag.
        action = ACTION_REBOOT;
        synchronized (sync) {
            sync.notifyAll();
        }
    }

    /**
     * Создает флаг выключения
     */
    public void poweroff() {
        log.info("Set poweroff flag");
        action = ACTION_POWEROFF;
        synchronized (sync) {
            sync.notifyAll();
        }
    }

    /**
     * Создает флаг рестарта приложений
     */
    public void restart(int code) {
        log.info("Set restart software flag, code: " + code);
        action = ACTION_RESTART;
        restartCode = code;
        synchronized (sync) {
            sync.notifyAll();
        }
    }

    /**
     * Создает флаг рестарта приложений
     */
    public void restart(String cause) {
        log.info("Set restart software flag, cause: " + cause);
        action = ACTION_RESTART;
        restartCause = cause;
        synchronized (sync) {
            sync.notifyAll();
        }
    }

    @Override
    public void onChange(int moduleType) {
        // Read by the checker on each poll of the payment wait.
        this.moduleType = moduleType;
    }

    private class Checker implements Runnable {

        @Override
        public void run() {
            log.info("Thread Start");
            //постоянная проверка наличие флага
            while (!Thread.currentThread().isInterrupted()) {
                try {
                    int act;
                    synchronized (sync) {
                        // The loop guards against spurious wakeups and returns at once if a
                        // request was made before wait was reached.
                        while (action == 0) {
                            sync.wait();
                        }
                        // Reading and clearing under the lock hands each request to exactly one
                        // pass of the checker.
                        act = action;
                        action = 0;
                    }
                    int exitCode = restartCode;
                    String exitCause = restartCause;
                    if (act > 0) {
                        log.info("Process action " + act + " with code " + exitCode);
                        boolean sleep = true;
                        try {
                            // A menu item in DefaultService status turns off the payment wait; any
                            // failure reading the menu states leaves the wait on.
                            MenuItemState[] states = ReferenceManager.getInstance().getMenuItemStates();
                            if (states != null) {
                                for (MenuItemState mis : states) {
                                    if (ButtonStatus.DefaultService.equals(mis.getButtonStatus())) {
                                        log.info("Found default service, skip waiting 10 minute for payment");
                                        sleep = false;
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                        }
                        String currentReason = "";
                        //платеж по умолчанию
                        if (sleep) {
                            //ожидаем завершения платежа не более 10 минут
                            for (int j = 0; j < 600; j++) {
                                //беру текущий кеепер на завершении проведения платежей
                                Keeper k = Session.getInstance().getCurrentKeeper();
                                //наличие модуля
                                if ((moduleType == 1
                                        || moduleType == 0) &&
                                        (k == null || k.getSum().isEmpty())) {
                                    // Waiting ends when the module type is 0 or 1 and no keeper
                                    // holds a sum. Otherwise it polls once a second for at most
                                    // 600 checks, about 10 minutes, and then goes on regardless.
                                    break;
                                }
                                String reason = "Module id " + moduleType + " " + k;
                                // Logs the reason only when it changes, so a steady wait writes
                                // one line.
                                if (!currentReason.equals(reason)) {
                                    currentReason = reason;
                                    log.info("Wait reason: " + reason);
                                }
                                Thread.sleep(1000);
                            }
                        }
                        //не более часа ожидаем сброса ошибки 13
                        for (int i = 0; i < 120; i++) {
                            int error = StateFacade.getState().getErrorCode();
                            // Each pass sleeps 30 s only while error 13 is set, so 120 passes cap
                            // the wait at 60 minutes; passes without the error do not sleep.
                            if (error == 13) {
                                String reason = "Module id  " + moduleType + ", error=" + error;
                                if (!currentReason.equals(reason)) {
                                    currentReason = reason;
                                    log.info("Wait reason: " + reason);
                                }
                                Thread.sleep(30000);
                            }

                        }
                        log.info("Software in main menu");
                        //ждем закрытия программных продуктов
                        Thread.sleep(5000);
                        //перезагрузка
                        if (act == ACTION_REBOOT) {
                            // Exit code 20 means reboot, the stored restart code means restart,
                            // and 21 covers anything else, which is power-off.
                            System.exit(20);
                        }
                        //перезапуск приложения
                        else if (act == ACTION_RESTART) {
                            log.info("Exit");
                            if (exitCause != null) {
                                DaemonUtil.createExitFlag(exitCause);
                            }
                            // The exit flag is created only when a cause is stored; the exit code
                            // is still the stored restartCode.
                            System.exit(exitCode);
                        }
                        //выключение
                        else {
                            System.exit(21);
                        }
                    }
                } catch (InterruptedException ex) {
                    log.error(ex, ex);
                    // Re-setting the interrupt ends the outer loop, so the checker stops and later
                    // requests are not acted on.
                    Thread.currentThread().interrupt();
                } catch (Throwable ex) {
                    // Any other failure is logged and the checker goes back to waiting; the failed
                    // request has already been cleared.
                    log.error(ex, ex);
                }
            }
            log.info("Thread Stop");
        }
    }

}
