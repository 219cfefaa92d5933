/*
 * Turns card-module events and requests into terminal screens and dialogs, and reports the user's
 * answers back to the card module. onEvent maps each UserInterfaceEvent to an info screen, the PIN
 * screen, the shared wait screen or a dialog, then runs the callback. onBalance, onInputForm,
 * onSelectItem and onDialog build screens whose listeners send Next, cancel or dialog results to
 * the supplied listener or callback. Cancel actions reach the card module through the current
 * CardModuleStore session. When a screen cannot be built, the listener's cancel or the callback is
 * submitted to the task executor, so the card module still gets an answer.
 */
package ru.torteza.module.card;

import i18n.B;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.application.ContentScreenAdapter;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.Amount;
import ru.torteza.cards.v2.connector.model.AmountType;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModule;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonDynamicScreen;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.system.util.ThreadUtil;

/**
 * Abstract base for card-module UI handling. Subclasses must implement _onClosed, which runs on
 * SESSION_CLOSED, and may override onFormData to see submitted form data first.
 */
public abstract class UniversalGuiListener implements UserInterfaceEventListener {

    private InputModuleContext context;
    private Environment env;
    private Logger log;
    /**
     * A single wait screen reused by ONLINE_REQUEST and TAKE_CARD; each event sets its text before
     * showing it.
     */
    private WaitScreen waitScreen;
    /**
     * Fetched once so that onPinEdit updates the same instance that PIN_REQUIRE initialises and
     * shows.
     */
    private CommonDynamicScreen pinScreen;
    /**
     * Holds the event most recently passed to onEvent.
     */
    private UserInterfaceEvent lastEvent;
    /**
     * Supplies the init data for the card-require, PIN and selector screens.
     */
    private DataProvider dataProvider;

    /**
     * Passes a null provider, so the constructor falls back to DataProviderAdapter.
     */
    public UniversalGuiListener(ApplicationContext context, Environment env, Logger log) {
        this(context, env, log, null);
    }

    public UniversalGuiListener(ApplicationContext context, Environment env, Logger log, DataProvider dataProvider) {
        this.context = context;
        this.env = env;
        this.log = log;
        this.dataProvider = dataProvider;
        // With a default provider always set, later dataProvider.getData() calls need no null
        // check.
        if (this.dataProvider == null) {
            this.dataProvider = new DataProviderAdapter();
        }
        // Created with empty text; onEvent sets the real message each time before showing it.
        waitScreen = ComponentFactory.getInstance().createWaitScreen("");
        // The cast requires "card/pin" to be registered as a CommonDynamicScreen; otherwise
        // construction fails with ClassCastException.
        pinScreen = (CommonDynamicScreen) CommonScreenStore.getScreen("card/pin");
    }

    @Override
    public void onEvent(UserInterfaceEvent uie, Runnable callback) {
        lastEvent = uie;
        log.info("Event: " + uie);
        switch (uie) {
            case CARD_REQUIRE: {
                log.info(">>>onCardRequire");
                context.showWait(null);
                CommonScreen cs = CommonScreenStore.getScreen("card/info");
                // A fresh LocalWaitListener lets any non-Next action on this screen cancel the
                // current card session.
                cs.setListener(new LocalWaitListener());
                try {
                    InfoScreenDescription isd = new InfoScreenDescription("info");
                    isd.setId("card-require");
                    isd.setTitle(B.get("Provider.card.require.title", env.getLocale()));
                    isd.setInfo(B.get("Provider.card.require.text", env.getLocale()));
                    isd.setImage(B.get("Provider.card.require.image", env.getLocale()));
                    // Null buttons are passed to the info description.
                    isd.setButtons(null);

                    // If init throws, the error is logged, no screen is shown and the callback
                    // below still runs.
                    cs.init(isd, InitModuleHelper.buildScreenInit(env, dataProvider.getData()));
                    context.showScreen(new ContentScreenAdapter(cs));
                } catch (InitException ex) {
                    log.error(ex, ex);
                }
                ModuleHelper.invoke(callback);
                break;
            }
            case CARD_INSERT_TRY: {
                log.info("Card insert try");
                ModuleHelper.invoke(callback);
                break;
            }
            case PIN_TRY_LEFT_1: {
                // The dialog is shown without waiting for it to close; the callback is invoked at
                // once.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.pin-try-left1", env.getLocale()), 10, DC.cases(8), UserCase.Ok);
                context.showDialog(dialog);
                log.info("pin-try-left1");
                ModuleHelper.invoke(callback);
                break;
            }
            case PIN_TRY_LEFT_2: {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.pin-try-left2", env.getLocale()), 10, DC.cases(8), UserCase.Ok);
                context.showDialog(dialog);
                log.info("pin-try-left2");
                ModuleHelper.invoke(callback);
                break;
            }
            case PIN_REQUIRE: {
                log.info(">>>onPinRequire");
                context.showWait(null);
                // The PIN screen keeps its instance but gets a new wait listener on each PIN
                // request.
                pinScreen.setListener(new LocalWaitListener());
                try {
                    ScreenDescription sd = new ScreenDescription("card/pin");
                    pinScreen.init(sd, InitModuleHelper.buildScreenInit(env, dataProvider.getData()));
                    context.showScreen(new ContentScreenAdapter(pinScreen));
                } catch (InitException ex) {
                    log.error(ex, ex);
                }
                ModuleHelper.invoke(callback);
                break;
            }
            case ONLINE_REQUEST: {
                log.info(">>>onStartNetworkRequest");
                waitScreen.setText(B.get("Provider.card.wait", env.getLocale()));
                context.showWait(waitScreen);
                ModuleHelper.invoke(callback);
                break;
            }
            case TAKE_CARD: {
                // Pauses briefly before the wait text is switched to the take-card message.
                ThreadUtil.sleep(100);
                waitScreen.setText(B.get("Provider.card.take-card", env.getLocale()));
                context.showWait(waitScreen);
                log.info("Show take card");
                ModuleHelper.invoke(callback);
                break;
            }
            case CARD_CAPTURED_BY_HOST: {
                context.showWait(null);
                log.info("CARD_CAPTURED_BY_HOST");
                ModuleHelper.invoke(callback);
                break;
            }
            case CARD_CAPTURED_BY_TIMEOUT: {
                context.showWait(null);
                log.info("CARD_CAPTURED_BY_TIMEOUT");
                ModuleHelper.invoke(callback);
                break;
            }
            case CARD_CAPTURE_FAIL: {
                context.showWait(null);
                log.info("CARD_CAPTURE_FAIL");
                ModuleHelper.invoke(callback);
                break;
            }
            case CARD_RETURNED: {
                context.showWait(null);
                log.info("CARD_RETURNED");
                ModuleHelper.invoke(callback);
                break;
            }
            case SESSION_CLOSED: {
                context.showWait(null);
                log.info("SESSION_CLOSED");
                // The subclass hook runs before the card module's callback, so its cleanup is done
                // when the module proceeds.
                _onClosed();
                ModuleHelper.invoke(callback);
                break;
            }
            case CARD_WRONG: {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.wrong-card", env.getLocale()), 10, DC.cases(8), UserCase.Ok);
                // The callback runs only from dialogClosed, so the card module waits until this
                // dialog is dismissed.
                dialog.addListener(new DialogListener() {
                    public void dialogClosed(UserCase userCase) {
                        ModuleHelper.invoke(callback);
                    }
                });
                context.showDialog(dialog);
                log.info("Wrong card");
                break;
            }
        }
        // Runs after every event, listed or not.
        UserAction.getInstance().update();
    }

    @Override
    public void onBalance(OperationBalanceResult obr, final CardInfo ci, final Runnable callback) {
        UserAction.getInstance().update();
        try {
            CommonScreen cs = CommonScreenStore.getScreen("card/deposit");
            cs.setListener(new LocalScreenListener(callback, obr, ci));
            ScreenDescription sd = new ScreenDescription();
            // The screen is initialised with empty data; the balance is not shown until the user
            // asks for it.
            cs.init(ScreenHelper.processBack(sd, true, true), InitModuleHelper.buildScreenInit(env, Collections.EMPTY_MAP));
            context.showWait(null);
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (Exception e) {
            log.error(e, e);
            // Runs the callback on the executor rather than on the calling thread.
            context.getTaskExecutor().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    ModuleHelper.invoke(callback);
                    return null;
                }
            });
        }
    }

    /**
     * Convenience overload that opens the form with no prefilled values.
     */
    public void onInputForm(final String screenId, final InputFormListener il) {
        onInputForm(screenId, Collections.<String, String>emptyMap(), il);
    }

    @Override
    public void onInputForm(final String screenId, Map<String, String> initData, final InputFormListener il) {
        context.showWait(null);
        UserAction.getInstance().update();
        log.info("On input form " + screenId);
        try {
            AdvancedScreenDescription asd = CardFormHelper.getScenario(env.getLocale()).getScreenById(screenId);
            if (asd == null) {
                throw new InitException("Can't get screen: " + screenId);
            }
            ScreenDescription sd = asd.getDescription();
            // Buttons come only from the action map, one per action type and titled by the action.
            processButtons(asd.getDescription(), asd.getActionMap());
            CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
            if (cs == null) {
                throw new InitException("Can't get screen type: " + sd.getType());
            }
            cs.setListener(new ScreenAdapter() {
                // Redirect and locale requests from this form are ignored.
                public void onRedirect(int serviceId) {
                }

                public void onLocale(Locale locale) {
                }

                public void onAction(String action, final Map<String, Object> data, Runnable cancelListener) {
                    if (ActionType.isNext(action)) {
                        // The subclass hook sees the raw screen data before the converted copy
                        // goes to the listener.
                        UniversalGuiListener.this.onFormData(data);
                        UniversalGuiListener.this.context.getTaskExecutor().submit(new Callable() {
                            @Override
                            public Object call() throws Exception {
                                il.onData(StoreHelper.convertDep(data));
                                return null;
                            }
                        });
                    } else {
                        il.onCancel();
                    }
                }
            });
            // Each initial value is wrapped in an InputElement whose id and name are both the map
            // key, so the form can prefill the field with that id.
            Map<String, Object> data = new HashMap<String, Object>();
            for (Map.Entry<String, String> entry : initData.entrySet()) {
                InputElement ie = new InputElement(entry.getKey(), entry.getKey(), entry.getValue());
                data.put(entry.getKey(), ie);
            }
            cs.init(ScreenHelper.processBack(sd, true, true), InitModuleHelper.buildScreenInit(env, data));
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (Exception ex) {
            log.error(ex, ex);
            context.getTaskExecutor().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    il.onCancel();
                    return null;
                }
            });
        }
    }

    @Override
    public void onCashRequire(boolean isEmitent, AccountInfo ai, CashRequireListener cl) {
    }

    @Override
    public void onSelectItem(String title, Map<String, Object> map, final SelectItemListener sl) {
        context.showWait(null);
        UserAction.getInstance().update();
        log.info("onSelectItem " + map);
        UniScreenDescription sd = new UniScreenDescription("selector");
        sd.setTitle(B.get(title, env.getLocale(), title));
        sd.setDecor("button");
        SelectorField sf = new SelectorField();
        sf.setId("items");
        List<SelectorItem> items = new LinkedList<>();
        // Items appear in the map's key iteration order.
        for (String key : map.keySet()) {
            SelectorItem si = new SelectorItem(B.get(key, env.getLocale(), key), key);
            // Each item carries its own key and map value as custom data.
            si.setCustomData(Collections.singletonMap(key, map.get(key)));
            items.add(si);
        }
        sf.setStore(new StaticStore(items));
        sd.setSequence(new FieldSequence(Collections.singletonList(sf)));
        // Next and Exit get ButtonInit(null); Prev is put with a null value.
        sd.setButtons(new HashMap<String, ButtonInit>());
        sd.getButtons().put("Next", new ButtonInit(null));
        sd.getButtons().put("Exit", new ButtonInit(null));
        sd.getButtons().put("Prev", null);
        CommonScreen cs = CommonScreenStore.getScreen(sd.getType());
        // Without a screen for this type, the cancel is submitted on the executor and the method
        // returns before anything is shown.
        if (cs == null) {
            log.error("Can't get screen type: " + sd.getType());
            context.getTaskExecutor().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    sl.onCancel();
                    return null;
                }
            });
            return;
        }
        ComplexScreenListener cl = new ComplexScreenListener((ApplicationContext) context) {
            @Override
            public void _onAction(String action, Map<String, Object> data, Runnable cancelListener) {
                if (ActionType.isNext(action)) {
                    try {
                        // Example: map {"visa": X}; the user picks the item whose value is "visa",
                        // so data.get("items").getValue() is "visa" and onSelect receives
                        // data.get("visa").
                        sl.onSelect(data.get(((InputElement) data.get("items")).getValue()));
                    } catch (Throwable e) {
                        UniversalGuiListener.this.log.error(e);
                        sl.onCancel();
                    }
                } else {
                    sl.onCancel();
                }
            }
        };
        cl.setEnvironment(env);
        cs.setListener(cl);
        try {
            cs.init(ScreenHelper.processBack(sd, true, false), InitModuleHelper.buildScreenInit(env, dataProvider.getData()));
        } catch (InitException ex) {
            log.error(ex);
            context.getTaskExecutor().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    sl.onCancel();
                    return null;
                }
            });
        }
        context.showScreen(new ContentScreenAdapterKbr(cs));
    }

    @Override
    public void onPinEdit(String pin) {
        UserAction.getInstance().update();
        pinScreen.updateData(Collections.singletonMap("pin", (Object) pin));
    }

    @Override
    public void onDialog(String dialog, String message, Map<String, Object> map, final ru.torteza.cards.v2.module.DialogListener dl) {
        log.info("Dialog=" + dialog + ", message=" + message + ", map=" + map + ", dl=" + dl);
        DialogScreen dlg = null;
        String m = B.get("Module.card." + message, env.getLocale());
        if (map != null && !map.isEmpty()) {
            // Arguments are taken from map.values() in iteration order. For example, text "Fee {0}
            // of {1}" with values 50 then 1000 becomes "Fee 50 of 1000".
            m = MessageFormat.format(m, map.values().toArray());
        }
        if ("acquireFeeConfirm".equals(dialog) || "dialogQuestion".equals(dialog)) {
            dlg = ComponentFactory.getInstance().createDialog(DialogType.Question, m, 20, DC.cases(2, env.getLocale()), UserCase.Timeout);
        } else if ("acquireFeeWarning".equals(dialog) || "dialogWarning".equals(dialog)) {
            dlg = ComponentFactory.getInstance().createDialog(DialogType.Warning, m, 20, DC.cases(8, env.getLocale()), UserCase.Timeout);
        }
        if (dlg != null) {
            dlg.addListener(new DialogListener() {
                @Override
                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        dl.onResult(1);
                    } else if (userCase == UserCase.Cancel) {
                        dl.onResult(0);
                    } else {
                        dl.onTimeout();
                    }
                }
            });
            context.showDialog(dlg);
        } else {
            log.error("Dialog " + dialog + " not found.");
            context.getTaskExecutor().submit(new Callable() {
                @Override
                public Object call() throws Exception {
                    dl.onResult(-2);
                    return null;
                }
            });
        }
    }

    /**
     * Replaces the description's buttons with one ButtonInit per action, keyed by action type. A
     * later action with the same type overwrites an earlier one. Returns the same description so
     * the call can be chained.
     */
    public static ScreenDescription processButtons(ScreenDescription sd, ActionMap map) {
        Map<String, ButtonInit> buttons = new HashMap<>();
        for (Action action : map.getActions()) {
            buttons.put(action.getType(), new ButtonInit(action.getTitle()));
        }
        sd.setButtons(buttons);
        return sd;
    }

    /**
     * Hook with no default behaviour, called on Next in onInputForm before the data is passed to
     * the form listener.
     */
    public void onFormData(Map<String, Object> data) {
    }

    /**
     * Called for SESSION_CLOSED after the wait display call and before the module's callback.
     */
    public abstract void _onClosed();

    /**
     * On the card-require and PIN screens, any action other than Next cancels the current card
     * session, if one exists. If getting the session or cancelling throws, cancelListener runs
     * instead. Every action refreshes user activity.
     */
    private class LocalWaitListener extends ScreenAdapter {

        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action on wait screen: " + action);
            if (!ActionType.isNext(action)) {
                log.info("Cancel card module operation");
                try {
                    CardModule cm = CardModuleStore.getInstance().getCurrentSession();
                    if (cm != null) {
                        cm.cancelOperation();
                    }
                } catch (Exception e) {
                    ModuleHelper.invoke(cancelListener);
                }
                log.info("Operation canceled");
            }
            UserAction.getInstance().update();
        }
    }

    /**
     * Computes the own balance, the exceed-limit amount and their total. A Cancel close, which the
     * question dialog labels as print, queues a printed receipt. Any other close shows the figures
     * in an info dialog. Example: balance 1500.7 and ExceedLimit 300.0 give own 1500 (the int cast
     * truncates), lim 300 and total 1800.
     */
    private class LocalBalanceListener implements DialogListener {

        private OperationBalanceResult balance;
        private CardInfo ci;

        public LocalBalanceListener(OperationBalanceResult balance, CardInfo ci) {
            this.balance = balance;
            this.ci = ci;
        }

        public void dialogClosed(UserCase userCase) {
            log.info("User selected " + userCase);
            int own = (int) balance.getBalance();
            int lim = 0;
            if (balance.getAdditionalAmounts() != null) {
                for (Amount amount : balance.getAdditionalAmounts()) {
                    // If several ExceedLimit amounts are present, the last one wins; without any,
                    // lim stays 0.
                    if (amount.getAmountType() == AmountType.ExceedLimit) {
                        lim = (int) amount.getValue();
                    }
                }
            }
            int total = own + lim;
            if (userCase == UserCase.Cancel) {
                log.info("Printing card balance");
                CustomData cd = new CustomData();
                Map<String, String> data = new HashMap<String, String>();
                data.put("balance", "" + SumFormatter.format(own));
                data.put("overdraft", "" + SumFormatter.format(lim));
                data.put("total", "" + SumFormatter.format(total));
                // The currency's digit code goes onto the receipt; the on-screen branch uses the
                // same code to look up a localised currency name.
                data.put("currency", "" + balance.getCurrency().getDigitCode());
                data.put("pan", ci.getPan());
                data.put("auth", "" + balance.getAuthIdentResponse());
                data.put("merchant", "" + balance.getMerchant());
                data.put("terminal", "" + balance.getTerminal());
                data.put("rrn", "" + balance.getRrn());
                data.put("stan", "" + balance.getStan());
                AccountInfo ai = ci.getAccountInfo();
                // The account number is added only when the card has account info.
                if (ai != null) {
                    data.put("account", ai.getNumber());
                }
                cd.setData(data);
                // The printer queue renders the data map through this template.
                cd.setTemplate("card_balance.tpl");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, B.get("Provider.card.balance.complete", env.getLocale()), 5, DC.cases(8, env.getLocale()), UserCase.Ok);
                // The completion dialog is shown before the print job is queued.
                context.showDialog(dialog);
                context.getPrinterQueue().printCustomDocument(cd);
            } else {
                log.info("Show dialog with card balance");
                String curr = B.get("Provider.card.balance.currency.code." + balance.getCurrency().getDigitCode(), env.getLocale());
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info, MessageFormat.format(B.get("Provider.card.balance.text", env.getLocale()), SumFormatter.format(own), SumFormatter.format(lim), SumFormatter.format(total), curr), 20, DC.cases(8, env.getLocale()), UserCase.Ok);
                context.showDialog(dialog);
            }
        }
    }

    /**
     * Handles the deposit screen from onBalance. Next runs the module callback, Edit asks whether
     * to print or show the balance, and any other action cancels the current card session.
     */
    private class LocalScreenListener extends ScreenAdapter {

        private Runnable callback;
        private OperationBalanceResult obr;
        private CardInfo ci;

        public LocalScreenListener(Runnable callback, OperationBalanceResult obr, CardInfo ci) {
            this.callback = callback;
            this.obr = obr;
            this.ci = ci;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isNext(action)) {
                ModuleHelper.invoke(callback);
            } else if (ActionType.isEdit(action)) {
                log.info("OperationBalanceResult: " + obr);
                log.info("Show question dialog");
                // Print is bound to UserCase.Cancel and show-on-screen to UserCase.Ok, which is
                // why LocalBalanceListener prints on Cancel.
                DisplayedUserCase[] du = new DisplayedUserCase[]{
                    new DisplayedUserCase(UserCase.Cancel, B.get("Provider.card.balance.print", env.getLocale())),
                    new DisplayedUserCase(UserCase.Ok, B.get("Provider.card.balance.screen", env.getLocale()))
                };
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("Provider.card.balance.question", env.getLocale()), 20, du, UserCase.Ok);
                // The balance result and card are passed on so the chosen branch can format or
                // print them.
                dialog.addListener(new LocalBalanceListener(obr, ci));
                context.showDialog(dialog);
                // cancelListener runs right after the question dialog is shown, without waiting
                // for the user's choice.
                ModuleHelper.invoke(cancelListener);
            } else {
                log.info("Cancel card module operation");
                try {
                    // Same cancel path as LocalWaitListener: the session is cancelled when
                    // present, and cancelListener runs only if that throws.
                    CardModule cm = CardModuleStore.getInstance().getCurrentSession();
                    if (cm != null) {
                        cm.cancelOperation();
                    }
                } catch (Exception e) {
                    ModuleHelper.invoke(cancelListener);
                }
                log.info("Operation canceled");
            }
        }
    }
}
