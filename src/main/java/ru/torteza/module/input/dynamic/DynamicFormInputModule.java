/*
 * Runs a server-driven input form. _start sends a StartSessionRequest through OnlineRequest, and
 * LocalStartResultListener turns each Screen the server returns into a list of ScreenStatus
 * sub-screens that are shown one at a time. LocalScreenListener handles user actions: it merges
 * entered values into the shared data map and moves forward or back through the sub-screens. At
 * either end of the list it asks the server for the next or previous screen, or finishes the
 * session. Both inner classes share the session id, the current Screen and the current sub-screen,
 * so showScreen(Screen) must run before any action is handled.
 */
package ru.torteza.module.input.dynamic;

import i18n.B;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.InputModuleContext;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.dynamic.input.model.exception.WrongArgumentException;
import ru.torteza.dynamic.input.model.field.Field;
import ru.torteza.dynamic.input.model.field.FieldBar;
import ru.torteza.dynamic.input.model.field.impl.SimpleField;
import ru.torteza.dynamic.input.model.message.Message;
import ru.torteza.dynamic.input.model.message.MessageType;
import ru.torteza.dynamic.input.model.screen.Screen;
import ru.torteza.dynamic.input.model.transport.message.TransportMessage;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.FinishSessionResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.GetNextScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetPrevScreenRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.GetScreenResponse;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionRequest;
import ru.torteza.dynamic.input.model.transport.message.impl.StartSessionResponse;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.ExitIntent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.utils.CancelDialogListener;
import ru.torteza.module.utils.ExitDialogListener;

public class DynamicFormInputModule extends BaseInputModule {

    private Locale locale;
    /**
     * Values entered on the sub-screens of the current server screen, kept in insertion order.
     * Keys starting with # are internal, such as #sum, and are left out of the FieldBar sent to
     * the server. The map is cleared on start and on every new server screen, so only the latest
     * screen's values are sent.
     */
    private final Map<String, Object> data = new LinkedHashMap<String, Object>();
    /**
     * Latest server screen. Its code and action bar decide which request is sent when Next or Prev
     * reaches the edge of the sub-screen list.
     */
    private Screen current;
    private Environment env;
    private Restorable parent;
    private ComplexScreenListener screenListener;
    /**
     * Server session id. It stays null until a first screen has been shown successfully, and
     * onError uses null to choose exiting the module over cancelling.
     */
    private Integer session;
    /**
     * A single listener receives the results of every request this module sends, so it dispatches
     * on the response type.
     */
    private final RequestResultListener sessionListener = new LocalStartResultListener();
    /**
     * Sub-screens built by DFHelper from the current server screen. Navigation finds its position
     * with indexOf(currentScreenStatus), and ScreenStatus keeps the default equals, so that object
     * must be an element of this very list.
     */
    private List<ScreenStatus> currentScreens;
    /**
     * The sub-screen on display; _restore shows it again.
     */
    private ScreenStatus currentScreenStatus;
    /**
     * Keys of fields in the current server screen that hold the payment amount; a Next action
     * copies their value into #sum.
     */
    private Set<String> sumFields;

    public DynamicFormInputModule(ApplicationContext context) {
        super(context);
    }

    /**
     * Resets per-run state before sending the first request, so nothing from an earlier run mixes
     * into the new session. The request runs on the task executor and its result reaches
     * sessionListener.
     */
    @Override
    protected void _start(Environment environment, Restorable restorable) throws DescriptionException, ModuleInitException {
        this.env = environment;
        this.parent = restorable;
        this.session = null;
        this.current = null;
        this.screenListener = new LocalScreenListener((ApplicationContext) context);
        this.screenListener.setEnvironment(environment);
        data.clear();
        context.getTaskExecutor().execute(new OnlineRequest(this, new StartSessionRequest(), sessionListener));
    }

    /**
     * Invokes the pending cancel listener, then shows the last sub-screen again. If
     * currentScreenStatus is still null, showScreen throws and the problem is reported through
     * ProblemNotifier instead.
     */
    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        try {
            showScreen(currentScreenStatus);
        } catch (InitException ex) {
            log.error(ex, ex);
            ProblemNotifier.notifyProblem(ex.getMessage());
        }
    }

    /**
     * Builds a description with only its type set to sum.
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = new SumScreenDescription();
        ssd.setType("sum");
        return ssd;
    }

    /**
     * Returns the live map rather than a copy, so callers see, and can change, the module's
     * collected values.
     */
    public Map<String, Object> getDataContext() {
        return data;
    }

    /**
     * If no CommonScreen is registered for the description's type, nothing is displayed. Even then
     * currentScreenStatus still moves to st, and a non-blank message is still shown as an error
     * dialog.
     */
    private void showScreen(ScreenStatus st) throws InitException {
        if (st == null) throw new InitException("ScreenStatus can't be null");
        CommonScreen currentScreen = CommonScreenStore.getScreen(st.getSd().getType());
        if (currentScreen != null) {
            // The screen is initialised from the environment together with the data map collected
            // so far on this server screen.
            currentScreen.init(st.getSd(), InitModuleHelper.buildScreenInit(env, data));
            currentScreen.setListener(screenListener);
            context.showScreen(new ContentScreenAdapterKbr(currentScreen));
        }
        currentScreenStatus = st;
        if (st.getMessage() != null && !st.getMessage().trim().isEmpty()) {
            DialogScreen ds = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, st.getMessage(), 10, DC.cases(8, locale),
                    UserCase.Ok);
            context.showDialog(ds);
        }
    }

    /**
     * Replaces the sub-screen list with one built from a new server screen and starts at its first
     * entry. An empty conversion throws after sumFields and currentScreens are set but before
     * current or data change. data is cleared before the first sub-screen is shown, so it starts
     * empty for the new screen.
     */
    private void showScreen(Screen screen) throws InitException {
        if (screen == null) throw new InitException("Screen can't be null");
        sumFields = DFHelper.getSumFields(screen);
        currentScreens = DFHelper.convert(screen);
        if (currentScreens.isEmpty()) throw new InitException("CurrentScreens can't be empty");
        this.current = screen;
        data.clear();
        showScreen(currentScreens.get(0));
        // A screen without a message bar or message list shows no extra dialog.
        if (screen.getMessageBar() == null || screen.getMessageBar().getMessages() == null) return;
        // only the first error message is shown
        for (Message m : screen.getMessageBar().getMessages()) {
            if (m.getType() == MessageType.ERROR) {
                DialogScreen ds = ComponentFactory.getInstance().createDialog(
                        DialogType.Error, m.getMessage(), 10, DC.cases(8, locale),
                        UserCase.Ok);
                context.showDialog(ds);
                break;
            }
        }

    }

    public Locale getLocale() {
        return locale;
    }

    public Runnable getCancelListener() {
        return cancelListener;
    }

    public Restorable getParent() {
        return parent;
    }

    public InputModuleContext getContext() {
        return context;
    }

    public Environment getEnv() {
        return env;
    }


    private class LocalScreenListener extends ComplexScreenListener {
        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> data, Runnable cancelListener1) {
            // Stored on the module so OnlineRequest and onError can invoke it when the request
            // started by this action fails.
            DynamicFormInputModule.this.cancelListener = cancelListener1;
            if (ActionType.isNext(action)) {
                if (data != null) {
                    // New values overwrite earlier ones with the same key, so resubmitting a
                    // sub-screen after going back replaces its values.
                    DynamicFormInputModule.this.data.putAll(data);
                    for (String key : data.keySet()) {
                        if (sumFields != null && sumFields.contains(key)) {
                            // The entry for a sum field is cast to InputElement and its value is
                            // copied under #sum. For example, a sum field with value 150.00 gives
                            // #sum 150.00, which is read when the session finishes. If several sum
                            // fields arrive, the last one iterated wins.
                            DynamicFormInputModule.this.data.put("#sum", new InputElement("#sum", "", ((InputElement) data.get(key)).getValue()));
                        }
                    }
                }
                // More sub-screens remain: with three entries and the current one at index 1,
                // index 2 is shown next. Data is sent to the server only after the last
                // sub-screen.
                if (currentScreens.indexOf(currentScreenStatus) < currentScreens.size() - 1) {
                    try {
                        showScreen(currentScreens.get(currentScreens.indexOf(currentScreenStatus) + 1));
                    } catch (InitException ex) {
                        DynamicFormInputModule.this.log.error(ex, ex);
                        ModuleHelper.invoke(cancelListener1);
                    }
                } else {
                    try {
                        FieldBar fb = new FieldBar();

                        // Only InputElement values whose key is non-null and does not start with #
                        // go to the server, so #sum stays local.
                        for (Object o : DynamicFormInputModule.this.data.values()) {
                            if (o instanceof InputElement) {
                                InputElement ie = (InputElement) o;
                                if (ie.getKey() != null && !ie.getKey().startsWith("#")) {
                                    fb.addField(new SimpleField(ie.getKey(), ie.getKeyTitle(), ie.getValue()));

                                }
                            }
                        }
                        // Whether the action bar offers pay decides the request:
                        // FinishSessionRequest ends the session, while GetNextScreenRequest asks
                        // for the following screen. Both carry the session id, the screen code and
                        // the fields.
                        DynamicFormInputModule.this.context.getTaskExecutor().execute(new OnlineRequest(DynamicFormInputModule.this, (current.getActionBar().hasPay() ? new FinishSessionRequest(session, current.getCode(), fb) : new GetNextScreenRequest(session, current.getCode(), fb)), sessionListener));
                    } catch (WrongArgumentException ex) {
                        DynamicFormInputModule.this.log.error(ex, ex);
                        ModuleHelper.invoke(cancelListener1);
                    }
                }
            } else if (ActionType.isExit(action)) {
                // Exit cancels the module with no follow-up intent.
                DynamicFormInputModule.this.cancel(null);
            } else if (ActionType.isPrev(action)) {
                // Prev first moves back within the current server screen's sub-screens. Only from
                // the first one does it ask the server for the previous screen, and it calls
                // back() when the action bar offers no previous step.
                if (currentScreens.indexOf(currentScreenStatus) > 0) {
                    try {
                        showScreen(currentScreens.get(currentScreens.indexOf(currentScreenStatus) - 1));
                    } catch (InitException ex) {
                        DynamicFormInputModule.this.log.error(ex, ex);
                        ModuleHelper.invoke(cancelListener1);
                    }
                } else {
                    if (current.getActionBar().hasPrev()) {
                        try {
                            DynamicFormInputModule.this.context.getTaskExecutor().execute(new OnlineRequest(DynamicFormInputModule.this, new GetPrevScreenRequest(session, current.getCode()), sessionListener));
                        } catch (WrongArgumentException ex) {
                            DynamicFormInputModule.this.log.error(ex, ex);
                            ModuleHelper.invoke(cancelListener1);
                        }
                    } else {
                        DynamicFormInputModule.this.back();
                    }
                }
            }
        }
    }

    private class LocalStartResultListener implements RequestResultListener {
        /**
         * Every branch returns false, which tells OnlineRequest not to show its own dialog, since
         * the errors are handled here.
         */
        public boolean onResult(int error, TransportMessage result) {
            log.info("On result: " + error + " " + result);
            if (error == 0) {
                if (result instanceof StartSessionResponse) {
                    StartSessionResponse ssr = (StartSessionResponse) result;
                    try {
                        // session is assigned only after the screen shows without error, so a
                        // failed first screen leaves session null.
                        showScreen(ssr.getScreen());
                        session = ssr.getSession();
                    } catch (InitException ex) {
                        log.error(ex, ex);
                        // A first screen that cannot be shown ends the module with an ExitIntent,
                        // while a failed later screen falls back to onError.
                        cancel(new ExitIntent((ApplicationContext) context));
                    }
                } else if (result instanceof GetScreenResponse) {
                    GetScreenResponse gsr = ((GetScreenResponse) result);
                    try {
                        showScreen(gsr.getScreen());
                        session = gsr.getSession();
                    } catch (InitException ex) {
                        onError();
                    }
                } else if (result instanceof FinishSessionResponse) {
                    FinishSessionResponse fsr = ((FinishSessionResponse) result);
                    Map<String, Object> localData = new LinkedHashMap<String, Object>();
                    InputElement id1 = null;
                    // Fields of the finished session become the payment data. A missing or empty
                    // field bar leaves localData empty and adds no id1.
                    if (fsr.getFieldBar() != null && fsr.getFieldBar().getFields() != null && !fsr.getFieldBar().getFields().isEmpty()) {
                        for (Field f : fsr.getFieldBar().getFields()) {
                            String title = f.getTitle();
                            // Colons are dropped from titles, e.g. Account: becomes Account.
                            if (title != null) title = title.replace(":", "");
                            localData.put(f.getCode(), new InputElement(f.getCode(), title, String.valueOf(f.getValue())));
                            // the first short enough value becomes the payment identifier
                            if (id1 == null && (String.valueOf(f.getValue()).length()) < 35) {
                                id1 = new InputElement("id1", title, String.valueOf(f.getValue()));
                            }
                        }

                        // When no value is shorter than 35 characters, id1 still gets dash values,
                        // so it is present whenever any field exists.
                        if (id1 == null) {
                            id1 = new InputElement("id1", "-", "-");
                        }
                        localData.put("id1", id1);

                    }
                    // #sum may hold one of three types. Any other type, or no entry at all, leaves
                    // operationSum null.
                    Object obj = data.get("#sum");
                    Sum operationSum = null;
                    if (obj != null) {
                        if (obj instanceof TransactionSum) {
                            TransactionSum ts = ((TransactionSum) obj);
                            // The stored sum is divided by 10 raised to its fraction digits, e.g.
                            // sum 12345 with 2 fraction digits gives 12345 * 10^-2 = 123.45.
                            operationSum = new Sum(ts.getSum() * Math.pow(10d, -ts.getFractionDigits()));
                        } else if (obj instanceof InputElement) {
                            InputElement ie = (InputElement) obj;
                            // The whole text must be digits with at most two decimals after an
                            // optional point. For example, 150, 150. and 150.5 pass, while 150,50
                            // and 1.234 fail; a failure is only logged and leaves the sum null.
                            if ((ie.getValue()).matches("^\\d+(\\.\\d{0,2})?")) {
                                operationSum = new Sum(Double.parseDouble(ie.getValue()));
                            } else {
                                // A masked element is logged as the object rather than its raw
                                // value.
                                if (ie.hasFlag(InputElement.FLAG_MASKED))
                                    log.error("Wrong sum format: " + ie);
                                else log.error("Wrong sum format: " + ie.getValue());
                            }
                        } else if (obj instanceof Sum) {
                            operationSum = (Sum) obj;
                        }

                    }


                    // Payment starts with the response fields and the sum taken from this module's
                    // data; the last two arguments are null.
                    _startPayment(env, createSSD(env), localData, operationSum, null, null);
                } else {
                    // A null result also lands here; OnlineRequest passes null when the response
                    // cannot be deserialized.
                    log.info("Unknown object: " + result);
                    onError();
                }
            } else {
                log.info("Error status: " + error);
                onError();
            }
            return false;
        }

        public boolean onException(Exception ex) {
            onError();
            return false;
        }

        /**
         * Without a session the dialog's listener exits the module. Once a session exists, the
         * dialog invokes the stored cancel listener instead.
         */
        private void onError() {
            DialogScreen ds = ComponentFactory.getInstance().createDialog(
                    DialogType.Error, B.get("Module.dynamic.request.error", locale), 10,
                    DC.cases(8, locale), UserCase.Ok);
            if (session == null) {
                ds.addListener(new ExitDialogListener(DynamicFormInputModule.this));
            } else {
                ds.addListener(new CancelDialogListener(cancelListener));
            }
            context.showDialog(ds);
        }
    }
}
