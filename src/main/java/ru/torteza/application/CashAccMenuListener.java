/*
 * Wraps another MenuListener and checks the terminal's warning mask from StateFacade before a
 * selected service is passed on. If notes or coins can't be accepted, or a cash input error
 * affects a cash or CBC service, it shows a dialog. Otherwise, or once the user confirms a warning
 * with Ok, the selection goes to the wrapped listener. All other callbacks go straight through,
 * and the language callback also keeps the returned locale for dialog texts.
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
import ru.torteza.reference.menu.MenuItem;

/**
 * MenuListener, выполняющий проверку состояния купюроприемника и если был
 * выявлен ошибочный режим, вызывает окошки, информирующие пользователя
 * @see StateFacade для описания состояния
 */
public class CashAccMenuListener implements MenuListener {

    private ApplicationContext context;

    private MenuListener listener;

    private Logger log;

    /**
     * Saved by onUserAction so that toNextListener can forward it later from a dialog callback; a
     * newer selection replaces it.
     */
    private MenuItem mi;
    private Map<String, Object> initData;
    /**
     * Set only by onLangSelection from the wrapped listener's result, and used for every dialog
     * text and DC.cases lookup.
     */
    private Locale locale;

    public CashAccMenuListener(ApplicationContext context, MenuListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("Нуждаюсь в context");
        }
        if (listener == null) {
            throw new IllegalArgumentException("Нуждаюсь в listener");
        }
        this.context = context;
        this.listener = listener;
        log = Logger.getLogger("pay");
    }

    /**
     * The checks run in a fixed order and show at most one dialog: mask bit 2, then bit 4, then
     * bit 0x20 for cash or CBC services. Bits 2 and 4 apply whatever the payment schema is.
     */
    public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
        mi = menuItem;
        initData = data;
        log.info("----------------------------------------------------------");
        log.info("Select service: " + menuItem.getService());
        TerminalState terminalStatus = StateFacade.getState();
        log.info("Terminal state: " + terminalStatus);

        // флаги схемы оплаты: 1 - наличные, 2 - CBC, 4 - карта
        boolean isCash = (menuItem.getService().getPaymentSchemaFlags() & 1) > 0;
        boolean isCbc = (menuItem.getService().getPaymentSchemaFlags() & 2) > 0;
        boolean isCard = (menuItem.getService().getPaymentSchemaFlags() & 4) > 0;
        // Example: flags 5 means cash and card, so with mask 0x20 and neither bit 2 nor bit 4 set,
        // the card-warning dialog is shown. Flags 4 alone skips the 0x20 branch and goes straight
        // on.
        boolean cashinError = (terminalStatus.getWarningMask() & 0x20) > 0;

        if ( (terminalStatus.getWarningMask() & 2) > 0) {
            log.info("Невозможно принять купюры. Задаю вопрос пользователю");
            showDialog("Dialog.payment.cashacc.warning", menuItem.getService().getName());
        } else if( (terminalStatus.getWarningMask() & 4) > 0) {
            log.info("Невозможно принять монеты. Задаю вопрос пользователю");
            showDialog("Dialog.payment.coinacc.warning", menuItem.getService().getName());
        } else if (cashinError && (isCash || isCbc)) {
            if (isCard) {
                log.info("Невозможно принять купюры, но настроен карточный модуль. Задаю вопрос пользователю");
                showDialog("Dialog.payment.cashacc.warning.card", menuItem.getService().getName());
            } else {
                // Only an error dialog is offered here, and closing it in any way returns to the
                // main menu, so this branch never forwards the selection.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Dialog.payment.cashacc.error", locale),
                        10,
                        DC.cases(8, locale),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        context.toMainMenu();
                    }
                });
                context.showDialog(dialog);
            }
        } else {
            toNextListener();
        }

    }

    /**
     * Forwards the saved selection. It is called directly when no warning applies, or from a
     * warning dialog closed with Ok.
     */
    void toNextListener() {
        listener.onUserAction(mi, initData);

    }

    /**
     * Stores and returns the wrapped listener's locale in one assignment.
     */
    public Locale onLangSelection(String lang) {
        return locale = listener.onLangSelection(lang);
    }

    public void onRedirect(int serviceId) {
        listener.onRedirect(serviceId);
    }

    public void onProvider(ProviderType type) {
        listener.onProvider(type);
    }

    public void onUserAction(String action) {
        listener.onUserAction(action);
    }

    /**
     * Builds and shows a warning dialog on the AWT event thread through invokeLater, so this
     * method returns before the user answers. The message pattern receives serviceName as argument
     * {0}.
     */
    private void  showDialog(final String messageId, final String serviceName) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Warning,
                        MessageFormat.format(B.get(messageId, locale), serviceName),
                        10,
                        DC.cases(2, locale),
                        UserCase.Ok);
                dialog.addListener(new DialogListener() {
                            public void dialogClosed(UserCase userCase) {
                                // Only Ok continues with the selected service; any other case
                                // returns to the main menu.
                                if(userCase == UserCase.Ok ){
                                    toNextListener();
                                } else {
                                    context.toMainMenu();
                                }
                            }
                        }
                );
                context.showDialog(dialog);
            }
        });
    }
}
