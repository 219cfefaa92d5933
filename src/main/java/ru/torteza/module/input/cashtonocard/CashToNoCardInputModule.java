/*
 * Runs a cash deposit onto a card or account: start wires the processing and payment modules, gets
 * the bank module from the card module and begins a deposit whose outcome returns through the
 * shared deposit proxy to LocalDepositResultListener. While the deposit runs, LocalGuiListener
 * gathers form data and, when cash is required, stores the bank's cash-require listener and asks
 * ProviderHelper to verify the account, optionally after a commission dialog. LocalHelperListener
 * then either shows a confirmation screen built from the returned items or goes straight to
 * toPreparePayments, which merges the data and starts payment. The data map is created only in
 * _startModule, so the listeners depend on start having run first.
 */
package ru.torteza.module.input.cashtonocard;

import i18n.B;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.module.BankModule;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.card.BaseCardInputModule;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.card.UniversalGuiListener;
import ru.torteza.module.card.proxy.BankDepositListenerProxy;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.PreinitHelper;
import ru.torteza.module.payment.CashPaymentModule;
import ru.torteza.module.processing.card.BankCardProcessingModule;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderHelperListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Модуль ввода для провайдера cash->card
 *
 */
public class CashToNoCardInputModule extends BaseCardInputModule {
    /**
     * Runs the online account verification for both the commission-dialog path and the direct
     * path.
     */
    private final ProviderHelper helper;
    /**
     * Set only when a verification confirmation screen is built; _restore shows this screen again.
     */
    private CommonScreen lastScreen;    
    private BankModule bm;
    /**
     * Form values reported through onFormData, later merged into inputData before payment.
     */
    private Map<String, Object> data;

    public CashToNoCardInputModule(ApplicationContext appContext) {
        super(appContext);
        this.helper = new ProviderHelper(appContext);
    }
    @Override
    protected void _startModule(Environment env, ApplicationContext appContext) {
        log.info("Start module: CashToNoCardInputModule");
        //Прописываем процессинговый модуль
        env.setProcessingModule(new BankCardProcessingModule(appContext));
        //Прописываем платежный модуль
        env.setPaymentModule(ModuleFactory.createCashPaymentModule(appContext, env.getMenuItem(), new CashPaymentModule(appContext)));
        // Records the point in the shared store before the card module is created below.
        CardModuleStore.getInstance().setReference(env.getPoint());
        data = new HashMap<String, Object>();
        //Инициализируем карт-модуль необходимой конфигурацией
        cm = getCardModule(env, new LocalGuiListener(appContext, env, log));
        // Without a card module there is no bank module, which leads to the no-card-module dialog
        // instead of a deposit.
        bm = cm == null ? null : cm.getBankModule();
        if (bm != null) {
            // The result listener must be set on the shared proxy before deposit is called,
            // because that same proxy is the listener passed to the deposit.
            CardModuleStore.getInstance().getBankDepositProxy().setListener(new LocalDepositResultListener());
            // Marks a bank operation as running; LocalDepositResultListener.onError clears it.
            invokeOperation = true;
            try {
                // The service code selects the preinit item data passed with the deposit request.
                int providerId = env.getMenuItem().getService().getCode();
                BankDepositListenerProxy listener = CardModuleStore.getInstance().getBankDepositProxy();
                bm.deposit(PreinitHelper.getItemsData(providerId, locale), listener);
            } catch (Exception ex) {
                log.error(ex);
            }
        } else {
            appContext.showDialog(createNoCardModuleDialog());
        }
    }
    @Override
    protected void _restore() {
        // Runs the pending cancel callback before showing the last confirmation screen again.
        ModuleHelper.invoke(cancelListener);
        context.showScreen(new ContentScreenAdapter(lastScreen));
    }
    @Override
    protected SumScreenDescription _createSSD(Environment env) {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        // Decor comes from configuration and stays null when the property is absent.
        ssd.setDecor(AppDefaults.getInstance().getProperty("Module.cashtocard.payment.decor",null));
        return ssd;
    }
    /**
     * Merges screen data, then server data, into inputData, so server values replace screen values
     * under the same key. PAN and ACCOUNT are both rewritten to the single key id1, and when both
     * are present the account number wins because it is written last.
     */
    private void toPreparePayments(AccountInfo ai, HashMap<String, Object> serverData) {
        //Переносим данные введеные пользователем на экране
        inputData.putAll(data);
        if (serverData != null) {
            //Переносим данные полученные от сервера
            inputData.putAll(serverData);
        }
        //Маскируем пан, оставляя первые 6 и последние 4 цифры
        Object o = inputData.get("PAN");
        if (o instanceof InputElement) {
            InputElement ie = (InputElement) o;
            if (ie.getValue() != null) {
                inputData.remove("PAN");
                inputData.put("id1", new InputElement("id1", B.get("Module.card.pan", locale),
                        ie.getValue().replaceAll("^(\\d{6}).*(\\d{4})$", "$1*****$2")));
            }
        }
        // The account number is taken from the bank's AccountInfo, not from the entered ACCOUNT
        // value.
        if (ai != null && inputData.get("ACCOUNT") != null) {
            inputData.remove("ACCOUNT");
            inputData.put("id1", new InputElement("id1", B.get("Module.card.account", locale), ai.getNumber()));
        }
        _startPayment(environment, createSSD(environment), inputData);
    }
    private class LocalHelperListener implements ProviderHelperListener {
        private final AccountInfo ai;

        public LocalHelperListener(AccountInfo ai) {
            this.ai = ai;
        }        
        
        @Override
        public void onVerifyComplete(VerifyResult result) {
            log.info("Результат проверки номера: " + result);
            // A null or empty item list skips the confirmation screen and goes straight to
            // payment.
            if (result.getDataItems() != null && result.getDataItems().length > 0) {
                HashMap<String, Object> data = new HashMap<String, Object>();
                for (VerifyDataItem vdi : result.getDataItems()) {
                    // Only In and InOut items are shown and later passed to payment; missing flags
                    // become 0.
                    if (ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType())) {
                        data.put(vdi.getKey(), new InputElement(vdi.getKey(), vdi.getKeyTitle(),
                                vdi.getValue(), vdi.getValueTitle(), vdi.getFlags() != null ? vdi.getFlags() : 0));
                    }
                }
                ConfirmScreenDescription sd = new ConfirmScreenDescription();
                sd.setButtons(InitModuleHelper.createKeyMap());
                sd.setTitle(result.getTitle());
                CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
                // Kept so that _restore can show this screen again.
                lastScreen = cs;
                cs.setListener(new VerifyConfirmScreenListener(ai, data));
                try {
                    cs.init(ScreenHelper.processBack(sd, false, true),
                            InitModuleHelper.buildScreenInit(environment, data));
                } catch (InitException ex) {
                    log.error(ex, ex);
                    // On init failure the pending cancel callback is run.
                    ModuleHelper.invoke(cancelListener);
                }
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } else {
                toPreparePayments(ai, null);
            }
        }
        @Override
        public void toPayment() {
            log.debug("Онлайн проверка не требуется, перехожу к оплате");
            toPreparePayments(ai, null);
        }
        @Override
        public void onVerifyError() {
            log.info("Erron on verify");
            // Cancels the module and also tells the bank's stored cash-require listener, if any,
            // that the operation is cancelled.
            ModuleHelper.invoke(cancelListener);
            CashRequireListener crl = CardModuleStore.getInstance().getBankCashRequireListener();
            if (crl != null) {
                crl.onCancel();
            }
        }

        @Override
        public void onVerifyErrorRestore() {
            log.info("Erron on verify. Restore module");
            restore();
        }
    }
    private class LocalCommissionDialogListener implements DialogListener {
        private final AccountInfo ai;

        public LocalCommissionDialogListener(AccountInfo ai) {
            this.ai = ai;
        }        
        
        @Override
        public void dialogClosed(UserCase id) {
            // On this path id1 is sent empty, while the path without the dialog fills id1 with the
            // account number.
            Map<String, Object> form = new HashMap<String, Object>();
            form.put("id1", new InputElement("id1", "id1", ""));
            form.put("account", new InputElement("account", "account", ai == null ? "" : ai.getNumber()));

            MenuItem mi = environment.getMenuItem();
            helper.verify(mi.getService(), mi.getCommission(), mi.isVerify(),
                    form, new LocalHelperListener(ai), locale, mi.isIgnoreMinMaxCommission());
        }
    }
    private class VerifyConfirmScreenListener extends ScreenAdapter {
        private final AccountInfo ai;
        private final HashMap<String, Object> data;

        public VerifyConfirmScreenListener(AccountInfo ai, HashMap<String, Object> data) {
            this.ai = ai;
            this.data = data;
        }        
        @Override
        public void onAction(String action, Map<String, Object> d, Runnable r) {
            log.info("Action " + action + " on confirm screen");
            // Keeps the screen's runnable as the cancel callback, which _restore and onVerifyError
            // later invoke.
            cancelListener = r;
            if (ActionType.isNext(action)) {
                toPreparePayments(ai, data);
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                cancel(null);
            }
        }
    }

    private class LocalGuiListener extends UniversalGuiListener {
        public LocalGuiListener(ApplicationContext context, Environment environment, Logger log) {
            super(context, environment, log);
        }

        @Override
        public void _onClosed() {
            CashToNoCardInputModule.this.baseCancel(null);
        }
        @Override
        public void onFormData(Map<String, Object> d) {
            //Сохраняем данные введеные с экрана
            CashToNoCardInputModule.this.data.putAll(d);
        }

        @Override
        public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener requireToDeposit) {
            CashToNoCardInputModule.this.log.info("CardToNoCard.require: isEmitent = " + isEmitent + "; ai = " + ai + "; cl = " + requireToDeposit);
            // Shows the wait screen while verification or the commission dialog is pending.
            CashToNoCardInputModule.this.context.showWait(null);
            // Stored so that onVerifyError can call onCancel on it.
            CardModuleStore.getInstance().setBankCashRequireListener(requireToDeposit);
            // Off by default, in which case verification starts at once without the commission
            // dialog.
            if(AppDefaults.getInstance().getBooleanProperty("Module.cashtocard.comission.show", false)){
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Info,
                    B.get("Provider.card.commission", CashToNoCardInputModule.this.locale), 10, DC.cases(8), UserCase.Ok);
                ds.addListener(new LocalCommissionDialogListener(ai));
                CashToNoCardInputModule.this.context.showDialog(ds);
            } else {            
                Map<String, Object> form = new HashMap<String, Object>();
                // With no AccountInfo both fields are sent as empty strings.
                form.put("id1", new InputElement("id1", "id1", ai == null ? "" : ai.getNumber()));
                form.put("account", new InputElement("account", "account", ai == null ? "" : ai.getNumber()));

                MenuItem mi = CashToNoCardInputModule.this.environment.getMenuItem();
                CashToNoCardInputModule.this.helper.verify(mi.getService(), mi.getCommission(), mi.isVerify(),
                        form, new LocalHelperListener(ai), CashToNoCardInputModule.this.locale, mi.isIgnoreMinMaxCommission());
            }
        }
    }

    private class LocalDepositResultListener implements BankModuleResultListener<OperationDepositResult> {
        @Override
        public void onError(BankModuleError bme, String message) {
            // Clears the running-operation flag set in _startModule before any dialog is shown.
            invokeOperation = false;
            log.info(">>>onError " + bme + ", " + message);
            UserAction.getInstance().update();
            // A user cancel gets its own error text; every other error is shown with the given
            // message, or with a generic text when the message is null or empty. Each of these
            // dialogs closes through ExitDialogListener.
            if (bme == BankModuleError.ERROR_USER_CANCEL) {
                log.info("Operation canceled by user, show dialog");
                context.showWait(null);
                DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        B.get("Provider.card.bank.deposit.error1", locale),
                        20, DC.cases(8), UserCase.Ok);
                ds.addListener(new ExitDialogListener(CashToNoCardInputModule.this));
                context.showDialog(ds);
            } else {
                context.showWait(null);
                if (message != null && !message.isEmpty()) {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(B.get("Provider.card.bank.deposit.error3", locale),
                            B.get(message, locale, message)), 20,
                            DC.cases(8), UserCase.Ok);
                    ds.addListener(new ExitDialogListener(CashToNoCardInputModule.this));
                    context.showDialog(ds);
                } else {
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        B.get("Provider.card.bank.deposit.error2", locale), 20,
                            DC.cases(8), UserCase.Ok);
                    ds.addListener(new ExitDialogListener(CashToNoCardInputModule.this));
                    context.showDialog(ds);
                }
            }
        }

        @Override
        public void onResult(OperationDepositResult t, CardInfo ci) {
            // Only the SHA-1 form of the card's PAN hash is kept from a successful deposit; the
            // deposit result itself is not used here.
            setCardPanHash(ci.getPanHash().getSha1());
        }
    }
}
