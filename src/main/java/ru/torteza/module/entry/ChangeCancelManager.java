/*
 * Background task that watches for change (money left in the session keeper) that has not been
 * paid out. It polls the current module in a loop. For a type-1 module this happens once the user
 * has been idle for the configured timeout; for a type-0 module it happens at once. The keeper's
 * sum is then sent to the server as a fault payment, after an optional question dialog. After
 * sending, it clears the keeper, shows a final info dialog and returns to the main menu when that
 * dialog closes.
 */
package ru.torteza.module.entry;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.Module;
import ru.torteza.module.PackUtility;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.ThreadUtil;

/**
 * Менеджер проверки таймаута зачисления сдачи
 */
public class ChangeCancelManager implements Runnable {

    /**
     * Static logger shared by every instance; the constructor turns its additivity off, so its
     * events are not also passed to parent loggers' appenders.
     */
    private static final Logger log  = LoggerId.PAY;
    /** Таймаут зачисления сдачи */
    private static int timeout = AppDefaults.getInstance()
            .getIntegerValue("Manager.change.cancel.timeout", 30);

    /** Спрашивать пользователя перед зачислением сдачи */
    private static boolean showDialog = AppDefaults.getInstance()
            .getBooleanProperty("Manager.change.cancel.timeout.show-dialog", false);

    private final ClientInterface ci;
    private final BaseApplicationContext context;

    public ChangeCancelManager(ClientInterface ci, BaseApplicationContext context) {
        this.ci = ci;
        this.context = context;
        log.setAdditivity(false);
    }

    /**
     * Loops until the running thread is interrupted, checking the module and keeper once per pass
     * and pausing with ThreadUtil.sleep(2000) between passes; a null module just skips to the
     * pause.
     */
    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            Module module = context.getModuleStore().getModule();
            if (module != null) {
                // && binds tighter than ||, so a type-1 module also needs
                // UserAction.isElapsed(timeout), while a type-0 module qualifies on every pass,
                // idle or not.
                if (module.getType() == 1 && UserAction.getInstance().isElapsed(timeout) || module.getType() == 0) {
                    Keeper kp = Session.getInstance().getCurrentKeeper();
                    // если в ядре есть хоть какие-то деньги - пытаемся зачислить все
                    if (kp != null && !kp.getSum().isEmpty()) {
                        // update is called before either branch, so for a type-1 module a new pass
                        // needs isElapsed(timeout) to hold again before the keeper is checked
                        // again.
                        UserAction.getInstance().update();
                        log.info("Вышел таймаут зачисления сдачи " + kp);

                        // Copied to a local so that forcing the dialog off for type 0 leaves the
                        // static setting unchanged for later passes.
                        boolean localShowDialog = showDialog;
                        if (module.getType() == 0) {
                            // для этого типа модуля диалог не показываем
                            localShowDialog = false;
                        }
                        if (localShowDialog) {
                            log.info("Спрашиваем пользователя нужно ли ему еще время");
                            // показываем пользователю диалог, хочет ли он дополнительного времени
                            DialogScreen dialog = ComponentFactory.getInstance()
                                    .createDialog(DialogType.Question,
                                            B.get("Dialog.change.cancel.timeout.dialog", Locale.getDefault()),
                                            20, DC.cases(24, Locale.getDefault()), UserCase.Cancel);
                            dialog.addListener(new DialogListener() {
                                @Override
                                public void dialogClosed(UserCase userCase) {
                                    log.info("Пользователь выбрал " + userCase);
                                    // Only Cancel sends the fault payment; any other answer leaves
                                    // the keeper as it is, so the check can fire again on a later
                                    // pass.
                                    if (userCase == UserCase.Cancel) {
                                        // пользователь требует отменить платеж
                                        log.info("Отправляем остаток на сервис сбережения средств");
                                        sendFaultPayment();
                                    }
                                    // иначе - продолжаем транзакцию зачисления
                                }
                            });
                            context.showDialog(dialog);
                        } else {
                            log.info("Отправляем остаток на сервис сбережения средств");
                            sendFaultPayment();
                        }
                    }
                }
            }
            ThreadUtil.sleep(2000);
        }
    }

    /**
     * Read by MenuEntryModule.showMenu, which passes it to the menu screen as the change timeout.
     */
    public static int getTimeout() {
        return timeout;
    }

    /**
     * The timeout flag is set on both packs before PaymentHelper.sendFaultPayment so the saved
     * payment carries it; the result decides which final message is shown.
     */
    private void sendFaultPayment() {
        // выставляем флаг таймаута
        Session.getInstance().getPack().setTimeout(true);
        Session.getInstance().getCorrectPack().setTimeout(true);
        PackUtility.printPack("Последние данные", Session.getInstance().getPack());
        // сохраняем платеж на сервис с пометкой о таймауте
        boolean toSave = PaymentHelper.sendFaultPayment(ci, true);
        // сбрасываем сдачу в сессии
        Session.getInstance().setChangeDate(null);
        // With the keeper cleared, later passes see kp as null and stop sending the same money
        // again.
        Session.getInstance().setCurrentKeeper(null);

        // выберем текст дилера, куда обращаться
        String support = "";
        // support stays an empty string when the dealer lookup throws ReferenceException, and the
        // message is still formatted with it.
        try {
            support = ReferenceManager.getInstance().getDealer().getSupport();
        } catch (ReferenceException e) {
        }
        // покажем какой-нибудь текст
        String message;
        if (toSave) {
            message = MessageFormat.format(B.get("Dialog.change.cancel.timeout", Locale.getDefault()), support);
        } else {
            message = MessageFormat.format(B.get("Dialog.change.cancel.timeout.ignore", Locale.getDefault()), support);
        }

        // показываем пользователю итоговый диалог, по закрытию - на главное меню
        DialogScreen dialog = ComponentFactory.getInstance()
                .createDialog(DialogType.Info, message, 20, DC.cases(8, Locale.getDefault()), UserCase.Ok);
        dialog.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
                // Every way of closing the final dialog leads back to the main menu.
                context.toMainMenu();
            }
        });
        context.showDialog(dialog);
    }


}
