/*
 * Decides whether a payment goes through a smartcard flow or through the inherited processing. A
 * smartcard task is scheduled only when the session pack has a non-empty outgoing sum, is not
 * cancelled and has payment type 0. Otherwise, or after any exception (which first cancels the
 * pack), the superclass handles it. The background task pings the server, sends the operation, and
 * on an Ok result writes the returned key/value data to the card through the shared smart card
 * processor. Failures lead to an error dialog, a retry-or-refund question, or a full payout, and
 * most of these paths end by ejecting and releasing the card reader.
 */
package ru.torteza.module.processing;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.app.task.Task;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderException;
import ru.torteza.hdwbridge.HardwareException;
import ru.torteza.hdwbridge.sc.CardOperation;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.operation.Operation;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.DataItem;
import ru.torteza.srv.api.operation.ProcessingResult;
import ru.torteza.srv.api.operation.ProcessingResultType;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.system.util.ThreadUtil;

public class NaxchevanCardProcessingModule extends ObsoleteProcessingModule implements CardProcessingConsts {

    /**
     * The reader comes from the CardProcessorStore singleton when the module is built. It is the
     * same reader that the store's processor writes to and that cardReaderRelease ejects.
     */
    protected final CardReader crd = CardProcessorStore.getInstance().getCardReader();

    public NaxchevanCardProcessingModule(ApplicationContext ctx) {
        super(ctx);
    }

    @Override
    protected void _process(Environment environment) {
        // The field is set before branching so that both the fallback and the task's dialogs and
        // payout read this call's environment.
        this.environment = environment;
        try {
            Pack pack = Session.getInstance().getPack();
            SumResult sumResult = Session.getInstance().getPack().getSumResult();
            if (sumResult != null && !pack.isCancel() && pack.getPaymentType() == 0) {
                Sum out = sumResult.getOut();
                if (out != null && !out.isEmpty()) {
                    log.info("Run smartcard payment processing");
                    // Returns right after scheduling, so super._process is skipped. The outcome is
                    // handled later in ProcessTask.onResult.
                    context.getTaskExecutor().execute(new ProcessTask(PaymentHelper.convert(pack, environment, context), environment.getLocale()));
                    return;
                }
            }
            log.info("Run no smartcard payment processing");
            super._process(this.environment);
        }
        catch (Exception e) {
            log.error(e, e);
            ProblemNotifier.notifyProblem("Error in smartcard payment processing: " + e.getMessage());
            // The pack is cancelled before falling back, so the superclass processes a cancelled
            // pack.
            ModuleHelper.cancelPack(Session.getInstance().getPack());
            super._process(this.environment);
        }
    }

    protected class ProcessTask implements Task {

        /**
         * ATTEMPTS caps the ping tries. TIMEOUT is in milliseconds, counted from the first ping,
         * and stops retries early when the pings themselves are slow.
         */
        private static final int ATTEMPTS = 5;
        private static final int TIMEOUT = 5000;
        private final Operation operation;
        private final Locale locale;

        ProcessTask(Operation operation, Locale locale) {
            this.operation = operation;
            this.locale = locale;
        }


        @Override
        public Object execute() {
            try {
                long time = System.currentTimeMillis();
                innerloop:
                for (int i = 0; i < ATTEMPTS; i++) {
                    try {
                        log.info("Pre-process request. Attempt " + (i + 1));
                        context.getServerConnector().ping();
                        log.info("Ping successed");
                        // A successful ping leaves the loop at once, so the one-second sleep runs
                        // only after a failed ping.
                        break innerloop;   //exit from loop, to make process request
                    }
                    catch (ConnectorException ex) {
                        // Gives up on the last attempt (i == 4) or once more than 5000 ms have
                        // passed. The exception is returned rather than thrown, so onResult takes
                        // its final non-ProcessingResult branch.
                        if (i == ATTEMPTS - 1 || System.currentTimeMillis() - time > TIMEOUT) {
                            return ex;
                        }
                    }
                    ThreadUtil.sleep(1000);
                }
                log.info("Process request");
                // A ConnectorException from process is caught below and also returned as the
                // result.
                return context.getServerConnector().process(operation);
            }
            catch (ConnectorException ex) {
                log.error(ex, ex);
                return ex;
            }
        }

        @Override
        public void onResult(Object object) {
            log.info("Processing result: " + object);
            // Any other object, such as a returned ConnectorException or null, goes to the last
            // else branch: the reader is released and processing finishes with a null result.
            if (object instanceof ProcessingResult) {
                final ProcessingResult pr = (ProcessingResult) object;
                if (pr.getType() == ProcessingResultType.Ok) {
                    if (pr.getDataItems() != null && pr.getDataItems().length != 0) {
                        log.info("Try to write data to card");

                        //Modify smart-card data
                        HashMap<String, String> params = new HashMap<String, String>();
                        // If two data items share a key, the later one overwrites the earlier in
                        // the map.
                        for (DataItem di : pr.getDataItems()) {
                            params.put(di.getKey(), di.getValue());
                        }
                        CardProcessorStore cpStore = CardProcessorStore.getInstance();
                        SmartCardProcessor processor = cpStore.getProcessor();
                        try {
                            // The card is written with the basic amount of the operation's
                            // outgoing sum together with all server-supplied parameters.
                            processor.process(crd, new CardOperation(operation.getSumResult().getOut().getBasicSum(), params));
                            log.info("Data was successfully record to card");
                            // Marks the operation as card-updated by adding the same key to its
                            // form, views, titles and input elements.
                            InputElement ie = new InputElement("card-updated", "card-updated", "true");
                            operation.getForm().put(ie.getKey(), ie.getValue());
                            operation.getViews().put(ie.getKey(), ie.getValueTitle());
                            operation.getTitles().put(ie.getKey(), ie.getKeyTitle());
                            operation.getInputElements().put(ie.getKey(), ie);
                            // On success, processing finishes before the reader is released. The
                            // dialog path below does these two steps in the reverse order.
                            processingFinished((ProcessingResult) object, operation);
                            cardReaderRelease();
                            return;
                        }
                        catch (HardwareException ex) {
                            log.error("Error was occurred while writing data to card", ex);
                        }

                    } else {
                        log.error("Empty data received from server");
                    }

                    // Reached both when the server returned no data items and when writing to the
                    // card threw a HardwareException.
                    final DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                            DialogType.Error, B.get("Module.processing.exbank.dialog.error.write-data"), 10, DC.cases(1, environment.getLocale()), UserCase.Cancel);
                    dialog.addListener(new DialogListener() {
                        public void dialogClosed(UserCase userCase) {
                            cardReaderRelease();
                            processingFinished((ProcessingResult) object, operation);
                        }
                    });
                    dialog.show(context.getShell());
                }
                //Asks about next operation
                else {
                    log.info("Ask about action");

                    //If it it's card payment than open full payout
                    if (Session.getInstance().getPack().getCashlessData() != null) {
                        log.info("It's card payment, cant to back");
                        cardReaderRelease();
                        fullPayout(pr.getErrorText());
                    }
                    //in other case give choice
                    else {
                        String errorText = pr.getErrorText();
                        final String msg;
                        // A null or blank server error text gives the generic message. Otherwise
                        // the text is formatted into the template's first placeholder.
                        if (errorText == null || errorText.trim().isEmpty()) {
                            msg = B.get("Module.processing.exbank.error.action", locale);
                        } else {
                            msg = MessageFormat.format(B.get("Module.processing.exbank.error.action.text", locale), errorText);
                        }
                        final DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                msg, 20, DC.cases(17, environment.getLocale()), UserCase.Cancel);
                        dialog.addListener(new DialogListener() {
                            public void dialogClosed(UserCase userCase) {
                                log.info("User make choice " + userCase);
                                // Choosing Ok restores the input module without releasing the card
                                // reader. Any other choice, including the default Cancel, releases
                                // the reader and pays out.
                                if (userCase == UserCase.Ok) {
                                    log.info("Go to input module");
                                    environment.getInputModule().restore();
                                } else {
                                    cardReaderRelease();
                                    fullPayout(pr.getErrorText());
                                }
                            }
                        });
                        dialog.show(context.getShell());
                    }
                }
            } else {
                cardReaderRelease();
                processingFinished((ProcessingResult) null, operation);
            }
        }

        @Override
        public String getMessage() {
            return B.get("Request.process.wait", locale);
        }

        /**
         * Turns the pack into a refund: it is marked cancelled, and commission, out, provider out
         * and the first payment's out sum are set to empty sums. The change becomes cash plus
         * cashless, for example 100 cash and 50 cashless give a change of 150. The pack must
         * already have a sum result and at least one payment.
         */
        private void fullPayout(String errorText) {
            log.info("Make full payout");
            SumResult sr = Session.getInstance().getPack().getSumResult();
            Session.getInstance().getPack().setCancel(true);
            sr.setCommission(new Sum());
            sr.setOut(new Sum());
            sr.setOutProv(new Sum());
            sr.setChange(sr.getCash().add(sr.getCashLess()));
            sr.setCommService(null);
            Payment firstPayment = Session.getInstance().getPack().getPayments().get(0);
            firstPayment.setSumOut(new Sum());
            // The server's error text is attached to the first payment only when it is non-null,
            // under the online-error-text key.
            if (errorText != null) {
                firstPayment.getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));
            }
            environment.getPayoutModule().startPayout(environment);
        }

        /**
         * Ejects the card, disables the device only if it is enabled, then releases it. A
         * CardReaderException from any step skips the remaining steps and is only logged.
         */
        void cardReaderRelease() {
            try {
                crd.ejectCard();
                if (crd.isEnabled()) {
                    crd.disableDevice();
                }
                crd.release();
            }
            catch (CardReaderException ex) {
                log.error("Card was not eject. Reason: " + ex.getMessage());
            }
        }
    }
}
