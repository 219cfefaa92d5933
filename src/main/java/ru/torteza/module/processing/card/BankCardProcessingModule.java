/*
 * Runs a bank-card payment step before handing the session pack to the inherited processing.
 * _process stores the environment, registers a LocalGuiListener as the card module's event
 * listener and calls startBankOperation. That method either skips the card step, or answers a
 * pending cash request with the pack's output sum and commission and then waits for a deposit
 * callback. LocalDepositResult and LocalBankDepositResult receive that callback: on success they
 * copy card and transaction details into the first payment's data, and on failure they show a
 * dialog and lead to cancellation and payout. Both defer their final step to LocalGuiListener's
 * closedListener, which runs once when _onClosed fires.
 */
package ru.torteza.module.processing.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.io.utils.BU;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.processing.ObsoleteProcessingModule;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;

public class BankCardProcessingModule extends ObsoleteProcessingModule {


    /**
     * Receives card-module events and holds the single deferred action to run after the card
     * session closes; it is replaced on every _process call.
     */
    private LocalGuiListener guiListener;

    /**
     * Environment of the current _process call, read by startBankOperation and by the deferred
     * action on the exception path.
     */
    private Environment env;

    public  BankCardProcessingModule(ApplicationContext context) {
        super(context);
    }

    @Override
    protected void _process(Environment env) {
        this.env = env;
        // The GUI listener must exist before startBankOperation, which registers it with the card
        // module and may store a deferred action on it.
        guiListener = new LocalGuiListener(context, env);
        PackUtility.printPack("BankCard pack", Session.getInstance().getPack());
        startBankOperation();
    }

    /**
     * Used both for the first pass and for re-entry from LocalGuiListener.onCashRequire. It reads
     * the two pending cash-request listeners from CardModuleStore and answers at most one of them;
     * when both are set, the cash listener takes precedence.
     */
    private void startBankOperation() {
        CardModuleStore cardModuleStore = CardModuleStore.getInstance();
        try {
            CashRequireListener cashRequireListener = cardModuleStore.getCashRequireListener();
            CashRequireListener bankCashRequireListener = cardModuleStore.getBankCashRequireListener();

            log.info("Is cash require listener set: " + (cashRequireListener != null ? 1 : 0));
            log.info("Is bank cash require listener set: " + (bankCashRequireListener != null ? 1 : 0));


            // Registered before any branch is chosen, so that closure and cash-require events from
            // the card module reach this module's listener.
            cardModuleStore.getEventsProxy().setListener(guiListener);

            Pack pack = Session.getInstance().getPack();

            // A cancelled pack, or any payment type other than 0, needs no card deposit: the
            // inherited processing runs at once, both pending listeners are cleared and the card
            // session is closed.
            if (pack.isCancel() || pack.getPaymentType() != 0) {
                log.info("No need to process payment in bank");
                realProcess(env);
                cardModuleStore.clearCashRequireListener();
                cardModuleStore.clearBankCashRequireListener();
                cardModuleStore.closeSessionSafe(true);
                return;
            }

            // The basic sums of the output and the commission go into the FinanceOperation; for
            // example, out 10000 and commission 300 become new FinanceOperation(10000, 300).
            int out = pack.getSumResult().getOut().getBasicSum();
            int comm = pack.getSumResult().getCommission().getBasicSum();

            if (cashRequireListener != null) {
                // The result listener is attached to the deposit proxy before the request is
                // answered, so the deposit outcome is delivered to LocalDepositResult.
                cardModuleStore.getDepositProxy().setListener(new LocalDepositResult(env));
                FinanceOperation fo = new FinanceOperation(out, comm);
                log.info("Invoke CashRequireListener with " + fo);
                cashRequireListener.onResult(fo);
                // Cleared after use, so a later pass through this method only answers a newly
                // stored request.
                cardModuleStore.setCashRequireListener(null);
            }
            else if (bankCashRequireListener != null) {
                cardModuleStore.getBankDepositProxy().setListener(new LocalBankDepositResult(env));
                FinanceOperation fo = new FinanceOperation(out, comm);
                log.info("Invoke BankCashRequireListener with " + fo);
                bankCashRequireListener.onResult(fo);
                cardModuleStore.setBankCashRequireListener(null);
            }
            else {
                // With no pending request there is nothing to deposit into, so the pack is
                // cancelled but is still passed to the inherited processing.
                log.error("No result listeners. Cancel pack.");
                ModuleHelper.cancelPack(Session.getInstance().getPack());
                realProcess(env);
            }

        }
        catch (Exception e) {
            // On any failure, the cancel-and-process step is deferred to the closed listener and
            // the card session is then closed; the pack is processed only when _onClosed fires.
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in BankCardProcessingModule: " + e.getMessage());
            guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    ModuleHelper.cancelPack(Session.getInstance().getPack());
                    realProcess(env);
                }
            });
            cardModuleStore.clearCashRequireListener();
            cardModuleStore.clearBankCashRequireListener();
            cardModuleStore.closeSessionSafe(true);

        }

    }

    // запускает обработку предка
    private void realProcess(Environment env) {
        // Gives the inner listener classes and runnables a named way to reach the inherited
        // _process, rather than this class's override.
        super._process(env);
    }

    /**
     * Handles the outcome of a deposit that was started through the cash-require listener; the
     * card module may report card details even on failure.
     */
    private class LocalDepositResult implements CardModuleResultListener<OperationDepositResult> {

        private final Environment env;

        public LocalDepositResult(Environment env) {
            this.env = env;
        }

        @Override
        public void onError(CardModuleError cme, String message, CardInfo cardInfo) {
            log.info(">>>onError " + cme + ", " + message + " CardInfo: " + cardInfo);

            // When card details come with the error, they are stored in the first payment, so the
            // pack records the card even though the deposit failed.
            if (cardInfo != null) {
                Pack pack = Session.getInstance().getPack();
                Map<String, Object> data = pack.getPayments().get(0).getData();
                fillLocalCardInfo(data, cardInfo, env.getLocale());
            }

            UserAction.getInstance().update();

            // Every deposit error is reported to the server as a Warning event that carries the
            // error code and the message.
            context.getServerConnector().sendEvent(new Event(EventType.Warning, "CardPaymentError(initiator=" + cme + ", " + message + ")"));

            // Kept final for the dialog callback; a null session turns off the PIN retry.
            final CardModule cm = CardModuleStore.getInstance().getCurrentSession();

            // Ошибка неправильного пина - предлагаем еще раз ввести пин
            if (cme == CardModuleError.ERROR_WRONG_PIN && cm != null) {
                log.info("Wrong pin, show dialog");
                context.showWait(null);
                DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Provider.card.pin-wrong", env.getLocale()),
                        20,
                        DC.cases(8),
                        UserCase.Ok
                );
                // Closing this dialog with any choice restarts the deposit on the same card
                // session through the deposit proxy registered in startBankOperation; the pack is
                // neither changed nor cancelled on this path.
                dialogScreen.addListener(new DialogListener() {
                    @Override
                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        cm.deposit(CardModuleStore.getInstance().getDepositProxy());
                        log.info("Done");
                    }
                });
                context.showDialog(dialogScreen);
                return;
            }


            // Если отмена, то выведем соответствующее сообщение
            String mess;
            // A user cancel gets its own text and, unlike the other errors, does not call
            // showWait(null) first.
            if (cme == CardModuleError.ERROR_USER_CANCEL) {
                mess = B.get("Provider.card.topup.error1", env.getLocale());
            }
            // в остальных случаях сообщение об ошибке
            else {
                context.showWait(null);
                // The module message is first looked up as a resource key, falling back to the raw
                // text, and is then inserted into the error3 template; for example, an unknown
                // message "Declined" appears as-is inside that template.
                if (message != null && !message.isEmpty()) {
                    // если пришел текст ошибки модуля, то покажем его
                    mess = MessageFormat.format(
                            B.get("Provider.card.topup.error3", env.getLocale()),
                            B.get(message, env.getLocale(), message)
                    );
                }
                else {
                    mess = B.get("Provider.card.topup.error2", env.getLocale());
                }
            }

            log.info("Ask about action");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    mess,
                    20,
                    DC.cases(8, env.getLocale()),
                    UserCase.Ok
            );
            // Whatever the user picks, the card session is closed without success and reversed,
            // while cancelling the pack and starting the payout wait until _onClosed runs.
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {

                    log.info("User make choice " + userCase);

                    guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            Pack pack = Session.getInstance().getPack();
                            ModuleHelper.cancelPack(pack);
                            pack.setPaybackType(0); // установка типа выплаты
                            pack.setCbc(null);
                            env.getPayoutModule().startPayout(env);
                        }
                    });
                    // The closed listener is set before the session is closed, so an _onClosed
                    // raised by the close already finds the payout action in place.
                    CardModuleStore.getInstance().closeSessionSafe(false);
                    CardModuleStore.getInstance().reverse();
                }
            });
            dialog.show(context.getShell());

        }

        @Override
        public void onResult(OperationDepositResult t, CardInfo ci) {

            // Примаппим данные о карте в пакет
            Pack pack = Session.getInstance().getPack();
            // Only the first payment of the pack receives the card attributes.
            Map<String, Object> data = pack.getPayments().get(0).getData();
            fillCardInfo(data, t, ci, env.getLocale());

            log.info("LocalDepositResult.onResult.t = " + t);
            log.info("LocalDepositResult.onResult.ci = " + ci);

            // The inherited processing runs only after the card session reports closure, not
            // inside this callback.
            guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    realProcess(env); // реальный процессинг
                }
            });

            CardModuleStore.getInstance().closeSessionSafe(true);
        }

        @Override
        public void onCardData(CardData cd) {
            // noop
        }

        /**
         * Fills in the card attributes that are available on error: a cashless flag, the PAN, the
         * SHA-1 hash of the PAN in hex, a fixed currency value and the terminal. An empty terminal
         * from the card falls back to the point id; for example, terminal "" with point id 42
         * gives "42". The card info must carry a PAN hash and a terminal.
         */
        private void fillLocalCardInfo(Map<String, Object> data, CardInfo ci, Locale locale) {
            InputElement cashless = new InputElement("is-cashless", B.get("Module.card.cashless", locale, "Безналичная оплата "), "true");
            InputElement pan = new InputElement("account-client", B.get("Module.card.pan", locale, "PAN"), ci.getPan());
            InputElement hash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));
            InputElement curr = new InputElement("curr", "", "810");

            String terminalId = ci.getTerminal().isEmpty() ? String.valueOf(env.getPoint().getId()) : ci.getTerminal();
            InputElement terminal = new InputElement("terminal", B.get("Module.card.cardinfo.terminal", locale), terminalId);

            data.put("is-cashless", cashless);
            data.put("account-client", pan);
            data.put("hash-pan", hash);
            data.put("terminal", terminal);
            data.put("curr", curr);
        }
    }

    /**
     * Follows the same flow as LocalDepositResult for a deposit started through the bank
     * cash-require listener, but stores no card details on error and offers no PIN retry.
     */
    private class LocalBankDepositResult implements BankModuleResultListener<OperationDepositResult> {

        private final Environment env;

        public LocalBankDepositResult(Environment env) {
            this.env = env;
        }

        @Override
        public void onError(BankModuleError cme, String message) {
            log.info(">>>onError " + cme + ", " + message);

            UserAction.getInstance().update();

            context.getServerConnector().sendEvent(new Event(EventType.Warning, "CardPaymentError(initiator=" + cme + ", " + message + ")"));

            // Если отмена, то выведем соответствующее сообщение
            String mess;
            if (cme == BankModuleError.ERROR_USER_CANCEL) {
                mess = B.get("Provider.card.topup.error1", env.getLocale());
            }
            // в остальных случаях сообщение об ошибке
            else {
                context.showWait(null);
                // Here the module message goes into the template as-is, with no resource lookup.
                if (message != null && !message.isEmpty()) {
                    mess = MessageFormat.format(
                            B.get("Provider.card.topup.error3", env.getLocale()),
                            message
                    );
                }
                else {
                    mess = B.get("Provider.card.topup.error2", env.getLocale());
                }
            }

            log.info("Ask about action");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                    DialogType.Error,
                    mess,
                    20,
                    DC.cases(8, env.getLocale()),
                    UserCase.Ok
            );
            dialog.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {

                    log.info("User make choice " + userCase);

                    guiListener.setClosedListener(new Runnable() {
                        @Override
                        public void run() {
                            Pack pack = Session.getInstance().getPack();
                            ModuleHelper.cancelPack(pack);
                            pack.setPaybackType(0); // установка типа выплаты
                            pack.setCbc(null);
                            env.getPayoutModule().startPayout(env);
                        }
                    });
                    CardModuleStore.getInstance().closeSessionSafe(false);
                    CardModuleStore.getInstance().reverse();
                }
            });
            dialog.show(context.getShell());
        }

        @Override
        public void onResult(OperationDepositResult t, CardInfo ci) {

            // Примаппим данные о карте в пакет
            Pack pack = Session.getInstance().getPack();
            Map<String, Object> data = pack.getPayments().get(0).getData();
            fillCardInfo(data, t, ci, env.getLocale());

            log.info("LocalBankDepositResult.onResult.t = " + t);
            log.info("LocalBankDepositResult.onResult.ci = " + ci);

            // As in LocalDepositResult, the inherited processing waits for _onClosed.
            guiListener.setClosedListener(new Runnable() {
                @Override
                public void run() {
                    realProcess(env); // реальный процессинг
                }
            });

            CardModuleStore.getInstance().closeSessionSafe(true);
        }
    }

    // заполним ATTRIBUTES пакета
    private void fillCardInfo(Map<String, Object> data, OperationDepositResult t, CardInfo ci, Locale locale) {
        log.info("OperationDepositResult: " + t);

        // парсинг OperationDepositResult
        if (t.getAuthIdentResponse() != null) {
            data.put("auth", new InputElement("auth", B.get("Module.card.cardinfo.auth", locale), t.getAuthIdentResponse()));
        }

        if (t.getRrn() != null) {
            data.put("rrn", new InputElement("rrn", B.get("Module.card.cardinfo.rrn", locale), t.getRrn()));
        }

        String currencyCode = t.getCurrency() == null ? "" : t.getCurrency().getDigitCode();
        InputElement curr = new InputElement("curr", B.get("Module.card.account.currency", locale),
                B.get("Module.card.currency.code." + currencyCode, locale, currencyCode));
        InputElement merchant = new InputElement("merchant", B.get("Module.card.cardinfo.merchant", locale), t.getMerchant());
        InputElement stan = new InputElement("stan", B.get("Module.card.cardinfo.stan", locale), t.getStan());
        InputElement terminal = new InputElement("terminal", B.get("Module.card.cardinfo.terminal", locale), t.getTerminal());
        data.put("curr", curr);
        data.put("merchant", merchant);
        data.put("stan", stan);
        data.put("terminal", terminal);

        if (t.getAcquireFee() != null) {
            // The fee text is the formatted value plus a currency label; the lookup key is built
            // from the currency object, while the fallback is its digit code, or empty when there
            // is no currency.
            data.put("acquireFee",
                new InputElement("acquireFee", B.get("Module.card.deposit.fee.title", locale),
                    SumFormatter.format(t.getAcquireFee().getValue()) + " " +
                        B.get("Module.card.currency.code." + t.getAcquireFee().getCurrency(),
                            locale,
                            (t.getAcquireFee().getCurrency() == null ? "" :
                                    t.getAcquireFee().getCurrency().getDigitCode()
                            )
                        )
            ));
        }

        // парсинг CardInfo
        if (ci.getPan() != null) {
            // If id1 already holds an entry titled something other than PAN, that entry is kept
            // and the PAN goes under pan. Otherwise id1 becomes the PAN, and the account number is
            // added when it is known. For example, an id1 titled "Phone" stays and pan is added;
            // with no id1, the PAN is written to id1.
            InputElement id = (InputElement) data.get("id1");
            String title = B.get("Module.card.pan", locale, "PAN");
            if (id != null && !title.equals(id.getKeyTitle())) {
                data.put("pan", new InputElement("pan", title, ci.getPan()));
            }
            else {
                data.put("id1", new InputElement("id1", title, ci.getPan()));
                if (ci.getAccountInfo() != null && ci.getAccountInfo().getNumber() != null)
                    data.put("account", new InputElement("account", B.get("Module.card.account", locale), ci.getAccountInfo().getNumber()));
            }
        }
        // The PAN hash is read unconditionally, so the card info must carry a hash even when the
        // PAN is null.
        log.info("!hash-pan " + BU.toHexString(ci.getPanHash().getSha1()));
        InputElement ieHash = new InputElement("hash-pan", B.get("Module.card.hash", locale, "hash-pan"), BU.toHexString(ci.getPanHash().getSha1()));
        data.put("hash-pan", ieHash);
    }

    /**
     * Универсальный листнер команд с переопределением метода onClosed.
     */
    private class LocalGuiListener extends UniversalGuiListener {

        /**
         * A one-shot action: _onClosed runs it and then clears it, and each setClosedListener call
         * replaces any action that has not run yet.
         */
        private Runnable closedListener;

        public LocalGuiListener(ApplicationContext context, Environment environment) {
            super(context, environment, BankCardProcessingModule.this.log);
        }

        public void setClosedListener(Runnable closedListener) {
            this.closedListener = closedListener;
        }

        @Override
        public synchronized void _onClosed() {
            if (closedListener != null) {
                closedListener.run();
                closedListener = null;
            }
        }

        @Override
        public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
            log.info("BankCardProcessingModule.LocalGuiListener.onCashRequire");

            context.showWait(null);
            CardModuleStore.getInstance().setCashRequireListener(cl);

            startBankOperation();
        }
    }

}
