/*
 * Runs a cash-to-card transfer. Starting the module puts the menu item's service on the session
 * pack, builds the payment module and gets a card module. If there is a card module it shows a
 * confirm screen; otherwise it shows a no-card-module dialog. Confirming calls cm.transfer with
 * the converted input data. While the transfer runs, the card module may ask for cash through
 * onCashRequire: the module can show a commission notice, then asks for the amount, computes the
 * sums and returns a FinanceOperation to the waiting CashRequireListener. A successful result
 * fills the environment's init data and starts the payment stage, and an error shows a dialog.
 */
package ru.torteza.module.input.cashtocard;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.CommissionCalculator;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.FinanceOperation;
import ru.torteza.cards.v2.connector.model.OperationTransferResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.OperationData;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.PackUtility;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardConfirmHelper;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.payment.CardTransferPaymentModule;
import ru.torteza.module.utils.ExitDialogListener;

public class CardTransferInputModule extends BaseCardInputModule {

    /**
     * Amount the customer entered, in minor units; set in beginBankOperation and stored under
     * SUM_OUTCOME on success.
     */
    private Sum sumOutcome;
    /**
     * Sum that CommissionCalculator derives from sumOutcome; the difference sumIncome minus
     * sumOutcome is the third argument of the FinanceOperation.
     */
    private Sum sumIncome;
    private CommonScreen lastScreen;
    /**
     * GUI listener passed to getCardModule, so card module callbacks such as onCashRequire and
     * _onClosed reach this instance.
     */
    private LocalGuiListener localGuiListener;

    public CardTransferInputModule(ApplicationContext context) {
        super(context);
    }

    /**
     * invokeOperation starts false and is set true only when a card operation is actually started.
     * The service is put on the pack first because getProperty and the commission calculation
     * later read pack.getService().
     */
    protected void _startModule(Environment environment, ApplicationContext context) {
        invokeOperation = false;
        Session.getInstance().getPack().setService(environment.getMenuItem().getService());
        environment.setPaymentModule(
                ModuleFactory.createPaymentModule(context, environment.getMenuItem(),
                new CardTransferPaymentModule(context)));
        localGuiListener = new LocalGuiListener(context, environment, log);
        cm = getCardModule(environment, localGuiListener);
        // cm is null when no card module could be obtained; then only the dialog is shown and no
        // transfer can begin.
        if (cm != null) {
            CardConfirmHelper.showConfirm(environment, context, new LocalConfirmScreenListener(), log);
        } else {
            context.showDialog(createNoCardModuleDialog());
        }
    }

    /**
     * Runs the cancelListener captured from the confirm screen's onAction. It then shows
     * lastScreen again, or cancels the module when there is none.
     */
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        if (lastScreen != null) {
            context.showScreen(new ContentScreenAdapter(lastScreen));
        } else {
            cancel(null);
        }
    }

    /**
     * Only the type "sum" is set; toPreparePayments uses this description when it hands over to
     * the payment stage.
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        return ssd;
    }

    /**
     * Clears the CashRequireListener that onCashRequire put in the shared CardModuleStore, so it
     * is not left there after this module ends.
     */
    @Override
    public synchronized void cancel(Intent intent) {
        CardModuleStore.getInstance().setCashRequireListener(null);
        super.cancel(intent);
    }

    /**
     * Handles the confirm screen: "next" starts the transfer, and any other action cancels the
     * module.
     */
    private class LocalConfirmScreenListener extends ScreenAdapter {

        public void onAction(String action, Map<String, Object> map, Runnable cancelListener) {
            // Kept on the outer module so that _restore can invoke it later.
            CardTransferInputModule.this.cancelListener = cancelListener;
            log.info("Action on confirm input screen: " + action);
            if (ActionType.isNext(action)) {
                log.info("Start card operation");
                invokeOperation = true;
                LocalTransferResultListener transferResultListener = new LocalTransferResultListener();
                // The same listener instance is registered on the deposit proxy and also passed to
                // transfer, so results reach it by both routes.
                CardModuleStore.getInstance().getDepositProxy()
                        .setListener((CardModuleResultListener) transferResultListener);
                cm.transfer(convert(inputData), transferResultListener);
                log.info("Done");
            } else {
                CardTransferInputModule.this.cancel((Intent) null);
            }
        }

        /**
         * Only values that are InputElement contribute, as key to value; other values are ignored.
         * Example: {"a": InputElement("ACC", "123"), "b": "x"} gives {"ACC": "123"}. When two
         * elements share a key, the one visited last wins.
         */
        private OperationData convert(Map<String, Object> data) {
            Map<String, String> result = new HashMap<String, String>();
            for (Object entry : data.values()) {
                if (entry instanceof InputElement) {
                    InputElement ie = (InputElement) entry;
                    result.put(ie.getKey(), ie.getValue());
                }
            }
            return new OperationData(result);
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {

        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        /**
         * Closing the card module's GUI ends the module through baseCancel.
         */
        public void _onClosed() {
            CardTransferInputModule.this.baseCancel(null);
        }

        public void onCashRequire(final boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
            // No operation is running while the customer enters the amount; beginBankOperation
            // sets the flag again.
            invokeOperation = false;
            CardTransferInputModule.this.context.showWait(null);
            CardTransferInputModule.this.log.info("CardTransfer.require: isEmitent = " + isEmitent + "; ai = " + ai
                    + "; cl = " + cl);
            // Stored so that cancel can clear it later.
            CardModuleStore.getInstance().setCashRequireListener(cl);
            // The commission notice is off unless the property is set to true; without it the sum
            // screen opens at once.
            if (AppDefaults.getInstance().getBooleanProperty("Module.cashtocard.comission.show", false)) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        B.get("Provider.card.commission", CardTransferInputModule.this.locale), 10, DC.cases(8),
                        UserCase.Ok);
                dialog.addListener(new LocalCommissionDialogListener(cl, isEmitent));
                CardTransferInputModule.this.context.showDialog(dialog);
            } else {
                showSumInputScreen(cl, isEmitent);
            }
        }

        /**
         * Opens the "transferAmount" form. For an issuer card the form's init data gets
         * "#iintransfer" = "true"; otherwise the init data is empty.
         */
        private void showSumInputScreen(CashRequireListener cl, boolean isEmitent) {
            HashMap<String, String> initData = new HashMap<String, String>();
            if (isEmitent) {
                initData.put("#iintransfer", "true");
            }
            onInputForm("transferAmount", initData, new LocalInputFormListener(cl, isEmitent));
        }

        /**
         * Records the entered sum and computes sumIncome with the pack and service commissions,
         * the payment start date and the menu item's min/max setting. The commission type is
         * "BANKCARD" for an issuer card and "BANKCARD_OTHER" otherwise. Example: 100.00 entered
         * and 103.00 computed gives a FinanceOperation with 103.00 and 3.00. The merchant id falls
         * back to "vendor" when "merchant-id" is absent.
         */
        private FinanceOperation beginBankOperation(Sum sum, boolean isEmitent) {
            CardTransferInputModule.this.log.info("Start card operation, sum outcome=" + sum);
            sumOutcome = sum;
            Pack pack = Session.getInstance().getPack();
            sumIncome = CommissionCalculator.calculate(sum, pack.getCommission(), pack.getService().getCommission(),
                    CardTransferInputModule.this.environment.getDateOfStartPayment(),
                    isEmitent ? "BANKCARD" : "BANKCARD_OTHER",
                    CardTransferInputModule.this.environment.getMenuItem().isIgnoreMinMaxCommission(),
                    pack.getProviderFee());
            CardTransferInputModule.this.log.info("Sum income: " + sumIncome);
            FinanceOperation fo = new FinanceOperation(
                    StoreHelper.convertDep(PackUtility.getData(Session.getInstance().getPack())),
                    sumIncome.getBasicSum(),
                    sumIncome.sub(sumOutcome).getBasicSum(),
                    null,
                    getProperty("mcc"),
                    getProperty("merchant-id") == null ? getProperty("vendor") : getProperty("merchant-id"));
            // Set only after the FinanceOperation is built, so an exception in the steps above
            // leaves the flag false.
            invokeOperation = true;
            CardTransferInputModule.this.log.info("Done");
            return fo;
        }

        /**
         * Reads a property of the service on the current session pack.
         */
        private String getProperty(String key) {
            return Session.getInstance().getPack().getService().getProperties().get(key);
        }

        /**
         * Receives the amount form's result and answers the card module's pending cash request
         * through cl.
         */
        private class LocalInputFormListener implements InputFormListener {

            private final CashRequireListener cl;
            private final boolean isEmitent;

            public LocalInputFormListener(CashRequireListener cl, boolean isEmitent) {
                this.cl = cl;
                this.isEmitent = isEmitent;
            }

            /**
             * AMOUNT is in basic units; for example "12.34" becomes 1234 minor units. A missing or
             * unparsable AMOUNT, or any failure in prePayment or beginBankOperation, is logged and
             * ends the module through baseCancel without calling cl.
             */
            public void onData(Map<String, String> map) {
                String strAmount = map.get("AMOUNT");
                try {
                    double amount = Double.parseDouble(strAmount);
                    // amount is entered in basic units, Sum takes minor units
                    Sum operSum = new Sum((int) Math.round(amount * 100));
                    // prePayment gets the sum before the bank operation is built, and
                    // beginBankOperation then fills sumOutcome and sumIncome.
                    CardTransferInputModule.this.prePayment(
                            CardTransferInputModule.this.environment, CardTransferInputModule.this.inputData,
                            operSum, null, null);
                    cl.onResult(beginBankOperation(operSum, isEmitent));
                } catch (Exception ex) {
                    CardTransferInputModule.this.log.error(ex, ex);
                    CardTransferInputModule.this.baseCancel(null);
                }
            }

            /**
             * Cancelling the form is passed to the card module's listener. Back does nothing.
             */
            public void onCancel() {
                cl.onCancel();
            }

            public void onBack() {}
        }

        private class LocalCommissionDialogListener implements DialogListener {

            private final CashRequireListener cl;
            private final boolean isEmitent;

            private LocalCommissionDialogListener(CashRequireListener cl, boolean isEmitent) {
                this.cl = cl;
                this.isEmitent = isEmitent;
            }

            /**
             * The sum screen opens however the notice is closed, because userCase is not checked.
             */
            public void dialogClosed(UserCase userCase) {
                LocalGuiListener.this.showSumInputScreen(cl, isEmitent);
            }
        }
    }

    /**
     * Receives the outcome of cm.transfer.
     */
    private class LocalTransferResultListener implements CardModuleResultListener<OperationTransferResult> {

        public void onError(CardModuleError cme, String s, CardInfo ci) {
            // The running operation has ended, so the flag is cleared before any dialog appears.
            invokeOperation = false;
            log.info(">>>onError " + cme + ", " + s + " CardInfo: " + ci);
            // The card details are kept only when the card module supplied a PAN hash.
            if(ci != null && ci.getPanHash() != null) {
                setCardPanHash(ci.getPanHash().getSha1());
                environment.getInitData().put("CARD_INFO", ci);
            }
            UserAction.getInstance().update();
            context.showWait(null);
            DialogScreen dialog;
            // A wrong PIN keeps the module alive. After the dialog closes, a fresh result listener
            // is registered and the transfer is restarted with the same input data.
            if (cme == CardModuleError.ERROR_WRONG_PIN) {
                log.info("Wrong pin, show dialog");
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        B.get("Provider.card.pin-wrong", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        log.info("Wrong pin dialog closed. Start card operation");
                        invokeOperation = true;
                        CardModuleStore.getInstance().getDepositProxy()
                                .setListener((CardModuleResultListener) new LocalTransferResultListener());
                        cm.transfer(new LocalConfirmScreenListener().convert(inputData), new LocalTransferResultListener());
                        log.info("Done");
                    }
                });
            } else if (cme == CardModuleError.ERROR_USER_CANCEL) {
                // A customer cancel shows a Question dialog; closing it goes through
                // ExitDialogListener.
                log.info("Operation canceled by user, show dialog");
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        B.get("Provider.card.transfer.error1", locale), 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(CardTransferInputModule.this));
            } else {
                String text;
                // A non-empty s is translated and placed into the error3 template. A null or empty
                // s uses the fixed error2 text instead.
                if (s != null && !"".equals(s)) {
                    text = MessageFormat.format(B.get("Provider.card.transfer.error3", locale), B.get(s, locale, s));
                } else {
                    text = B.get("Provider.card.transfer.error2", locale);
                }
                dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, text, 20, DC.cases(8), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(CardTransferInputModule.this));
            }
            context.showDialog(dialog);
        }

        /**
         * ci and its PAN hash are used without a null check here. The init data map is created if
         * missing. Then the transfer result, card info and both sums are stored under fixed keys
         * for the payment stage.
         */
        public void onResult(OperationTransferResult r, CardInfo ci) {
            setCardPanHash(ci.getPanHash().getSha1());
            if (environment.getInitData() == null) {
                environment.setInitData(new HashMap<String, Object>());
            }
            environment.getInitData().put("TRANSFER_RESUALT", r);
            environment.getInitData().put("CARD_INFO", ci);
            environment.getInitData().put("SUM_INCOME", sumIncome);
            environment.getInitData().put("SUM_OUTCOME", sumOutcome);
            toPreparePayments(inputData);
        }

        /**
         * Card data notifications are ignored.
         */
        public void onCardData(CardData cd) {
        }

        /**
         * Entries from serverData are merged into inputData, and the merge is skipped for null.
         * The payment then starts with a new sum description.
         */
        private void toPreparePayments(HashMap<String, Object> serverData) {
            if (serverData != null) {
                inputData.putAll(serverData);
            }
            _startPayment(environment, createSSD(environment), CardTransferInputModule.this.inputData);
        }
    }
}
