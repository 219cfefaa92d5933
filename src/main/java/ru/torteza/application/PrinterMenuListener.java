/*
 * Wraps another menu listener and checks printer state before passing on a service selection.
 * Depending on the terminal's error code, its warning bits and the chosen service's paper
 * requirement, it forwards the selection, shows an error dialog that returns to the main menu, or
 * asks the user whether to continue. The selected item and data are stored so the forward can
 * happen later from a dialog callback. The other listener calls pass straight through, but the
 * locale returned by language selection is kept for the dialog texts.
 */
package ru.torteza.application;

import i18n.B;

import java.awt.EventQueue;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;

/**
 * Обертка, для проверки состояния принтера
 */
public class PrinterMenuListener implements MenuListener {

    private ApplicationContext context;
    private MenuListener listener;
    private Logger log;
    /**
     * Selection stored by onUserAction and forwarded later by toNextListener; each new selection
     * overwrites it.
     */
    private MenuItem mi;
    /**
     * Locale from the last language selection; it is null until onLangSelection has been called
     * and is used for all dialog texts.
     */
    private Locale locale;
    private Map<String, Object> initData;

    public PrinterMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в context");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в listener");
        }

        this.context = context;
        this.listener = listener;
        this.log = Logger.getLogger("pay");
    }

    @Override
    public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
        this.mi = menuItem;
        this.initData = data;

        log.debug("----------------------------------------------------------");
        log.debug("Select service: " + menuItem.getService());
        TerminalState terminalStatus = StateFacade.getState();
        log.debug("Terminal state: " + terminalStatus);

        // Error code 0x5 blocks every service, whatever its paper requirement.
        if (terminalStatus.getErrorCode() == 0x5) {
            showErrorDialog(terminalStatus, menuItem.getService().getName());
        } else if (((terminalStatus.getWarningMask() & 0x1) > 0) || (terminalStatus.getWarningMask() & 0x40) > 0) {
            log.info("Требуется ли бумага по данному сервису: " + menuItem.getService().getPaperRequire());

            if (menuItem.getService().getPaperRequire().shortValue() == 1) {
                showErrorDialog(terminalStatus, menuItem.getService().getName());
            } else if (menuItem.getService().getPaperRequire().shortValue() == 0) {
                log.info("Спрашиваю о возможности пополнения без выдачи чека");
                boolean showWarning = true;
                // Defaults to asking; any exception, including one from missing point options,
                // leaves it true, so the question is skipped only when the options give a value
                // other than 1.
                try {
                    showWarning = ReferenceManager.getInstance().getPointOptions().getPaperWarning() == 0x1;
                } catch (Exception ignore) {}

                if (showWarning) {
                    showQuestionDialog(terminalStatus);
                } else {
                    log.info("Запрос у пользователя отключен");
                    toNextListener();
                }
            } else {
                toNextListener();
            }
        } else {
            toNextListener();
        }
    }

    /**
     * Forwards the stored selection, either directly or from the question dialog's callback on the
     * event thread.
     */
    void toNextListener() {
        listener.onUserAction(mi, initData);
    }

    @Override
    public Locale onLangSelection(String lang) {
        // Stores the wrapped listener's locale while returning it.
        return locale = listener.onLangSelection(lang);
    }

    @Override
    public void onRedirect(int serviceId) {
        listener.onRedirect(serviceId);
    }

    @Override
    public void onProvider(ProviderType providerType) {
        listener.onProvider(providerType);
    }

    @Override
    public void onUserAction(String action) {
        listener.onUserAction(action);
    }

    /**
     * Bit 0x1 of the warning mask selects the printer error text, otherwise the unknown-error
     * text; the service name fills the message's first placeholder.
     */
    private void showErrorDialog(TerminalState ts, String srvName) {
        String message;
        if ((ts.getWarningMask() & 0x1) > 0) {
            message = MessageFormat.format(B.get("Dialog.payment.printer.error", locale), srvName);
        } else {
            message = MessageFormat.format(B.get("Dialog.payment.printer.error.unknown", locale), srvName);
        }

        // The dialog is built and shown on the AWT event thread; closing it by any choice goes
        // back to the main menu, so this selection is never forwarded.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        message,
                        10,
                        DC.cases(1, locale),
                        UserCase.Ok
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        context.toMainMenu();
                    }
                });

                context.showDialog(dialog);
            }
        });


    }

    private void showQuestionDialog(TerminalState ts) {
        String message;
        if ((ts.getWarningMask() & 0x1) > 0) {
            message = B.get("Dialog.payment.printer.warning", locale);
        } else {
            message = B.get("Dialog.payment.printer.warning.unknown", locale);
        }
        // Unlike the error dialog, the text carries no service name; only Ok forwards the stored
        // selection, and any other close returns to the main menu.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Question,
                        message,
                        10,
                        DC.cases(12, locale),
                        UserCase.Ok
                );

                dialog.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Пользователь выбрал " + userCase);
                        if (userCase == UserCase.Ok) {
                            toNextListener();
                        } else {
                            context.toMainMenu();
                        }
                    }
                });

                context.showDialog(dialog);
            }
        });
    }
}
