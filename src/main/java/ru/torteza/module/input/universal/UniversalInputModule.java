/*
 * Runs the data-entry flow for a menu item's service. It parses the service's form and walks the
 * user through the form's screen sequences. After that it either posts a demand request or moves
 * on to an optional confirm screen, server verification and payment. All entered values collect in
 * one insertion-ordered map that is shared by the screen listeners, the verify callback and the
 * payment hand-off. Navigation is kept as a stack of path snapshots, each a stack of
 * sequence/index positions, so a selector can open a nested sequence and Prev can step back one
 * shown screen at a time. _start must run before any screen or restore call, because it creates
 * the state stack, the data map and the form.
 */
package ru.torteza.module.input.universal;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.ScreenSequence;
import ru.torteza.input.model.field.barcode.BarcodeData;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.field.selector.custom.RedirectCustomData;
import ru.torteza.input.model.field.selector.custom.SequenceCustomData;
import ru.torteza.input.model.form.Form;
import ru.torteza.input.model.screen.ButtonInit;
import ru.torteza.input.model.screen.description.ConfirmScreenDescription;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.DataRender;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.provider.ProviderHelperListener;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.oth.Demand;
import ru.torteza.srv.api.verify.ArgumentType;
import ru.torteza.srv.api.verify.VerifyDataItem;
import ru.torteza.srv.api.verify.VerifyResult;

/**
 * Uses the inherited log, context, cancelListener and barcodeScanner fields. cancelListener is
 * overwritten on every screen action, and barcodeScanner is overwritten on every shown screen.
 */
public class UniversalInputModule extends BaseInputModule {

    /**
     * Replaced on every _start. The confirm listeners change its locale in place when the user
     * switches language.
     */
    private Environment environment;
    /**
     * Only checked for null when deciding how the Back control of a screen is set up.
     */
    private Restorable parent;
    private final ComplexScreenListener screenListener;
    private final ProviderHelper helper;
    /**
     * Insertion-ordered store of every entered, prefilled and verified value. Keys starting with
     * '#' carry control values such as #sum, #redirect and #sequence.
     */
    private Map<String, Object> data;
    private Form form;
    /**
     * Each element is a full path from the outermost sequence to the innermost one, and the top
     * element describes the screen now shown. Example: [(A,0)] then [(A,0),(B,0)] after a selector
     * opens sequence B, so popping once returns to A's first screen.
     */
    private Stack<Stack<ScreenPos>> states;
    /**
     * The description last passed to showScreen, which may be the confirm screen.
     * showCurrentScreen redraws it without touching the state stack.
     */
    private ScreenDescription currentScreenDescription;
    /**
     * Set when the confirm screen is shown so that _restore returns to it. It is cleared only by
     * Prev on that screen or by a new _start.
     */
    private boolean confirmShowed;

    /**
     * Creates the verify helper and the screen listener once. _start later hands the listener each
     * new environment.
     */
    public UniversalInputModule(ApplicationContext context) {
        super(context);
        helper = new ProviderHelper(context);
        screenListener = new LocalScreenListener(context);
    }

    @Override
    public void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.parent = parent;
        // Fresh state on every start, so a reused module carries no path, confirm flag or values
        // from a previous run.
        states = new Stack<Stack<ScreenPos>>();
        screenListener.setEnvironment(environment);
        confirmShowed = false;
        data = new LinkedHashMap<String, Object>();

        try {
            log.info("Start parce forms");
            long begin = System.currentTimeMillis();

            Service srv = environment.getMenuItem().getService();
            // Any failure here or below is wrapped into ModuleInitException by the catch at the
            // end.
            form = FormHelper.parseForm(srv.getCode(), environment.getLocale());
            // Prefilled defaults are stored before the environment's init data.
            ModuleHelper.prefillStore(form.getPrefillItem(), environment, data);
            ModuleHelper.fillStore(environment.getInitData(), data);

            //Setting changeNumber to transaction
            Session.getInstance().getPack().setChangeNumber(form.getChangeNumber());

            long end = System.currentTimeMillis();
            // Above 800 ms a one-time problem report is raised. Between 6 and 800 ms the time is
            // only logged at debug level, and 5 ms or less is not logged.
            if (end - begin > 800) {
                ProblemNotifier.notifyProblemOnce("Parsing form is too slow. Timeout=" +
                        (end - begin) + " ms, service=" + srv.getName() + "," + srv.getId());
            } else if (end - begin > 5) {
                log.debug("Parsing timeout: " + (end - begin));
            }

            //parce init data
            parceInit();

            log.info("Form = " + form);

            // With at least one screen the flow starts at the first screen of the top-level
            // sequence. Otherwise the form's fields are merged and the flow goes straight to the
            // demand request or the confirm screen, leaving the state stack empty.
            if (form.getScreenSequence().getScreens() != null &&
                    !form.getScreenSequence().getScreens().isEmpty()) {
                showNext(form.getScreenSequence());
            } else { // screens are empty (null)
                StoreHelper.mergeData(data, form.getScreenSequence().getFields());
                if(form.getDemandMessage() != null && !form.getDemandMessage().isEmpty()) {
                    toSendRequest();
                } else {
                    showConfirm();
                }
            }
            log.info("Screen show");
        } catch (Exception ex) {
            // Any exception, including an unchecked one, is reported to the caller as a module
            // init failure.
            throw new ModuleInitException(ex);
        }
    }

    @Override
    public Map<String, Object> getDataContext() {
        // Returns the live map, so callers see and change the values this module works with.
        return data;
    }

    /**
     * Only a String under the "barcode" key is used, and it is decoded with the barcode scanner of
     * the first top-level screen. With no screens or no scanner nothing is merged. A
     * BarcodeException is logged and the start goes on.
     */
    private void parceInit() {
        Map<String, Object> initData = environment.getInitData();
        if (initData == null || initData.isEmpty()) {
            return;
        }

        log.info("Init data: " + initData);
        Object initBarcodeData = initData.get("barcode");
        if (initBarcodeData instanceof String) {
            String sp = (String) initBarcodeData;
            try {
                List<ScreenDescription> screens = form.getScreenSequence().getScreens();
                BarcodeScanner bScanner = (screens != null && !screens.isEmpty())
                        ? screens.get(0).getBarcodeScanner() : null;
                if (bScanner != null) {
                    BarcodeData bData = bScanner.getParser().parse(sp);
                    StoreHelper.mergeData(data, bData.getElements());
                }
                //todo other screens?
            } catch (BarcodeException ex) {
                log.error("Error on parsing input data", ex);
            }
        }

    }

    /**
     * Enters a nested or top-level sequence. Its fields are merged, and a copy of the current path
     * plus (ss,0) is pushed as a new snapshot before the first screen is shown. The caller must
     * ensure the sequence has at least one screen.
     */
    private void showNext(ScreenSequence ss) throws InitException {
        // merge data
        StoreHelper.mergeData(data, ss.getFields());
        //push state
        Stack<ScreenPos> sses = new Stack<ScreenPos>();
        if (!states.isEmpty()) {
            // Copying rather than sharing the previous snapshot lets showPrev drop the new one and
            // find the old path unchanged.
            sses.addAll(states.peek());
        }
        sses.push(new ScreenPos(ss, 0));
        states.push(sses);
        // show sequence
        showScreenSafe((ScreenDescription) ss.getScreens().get(0));
    }

    /**
     * Advances to the next screen, searching from the innermost sequence outward. Finished inner
     * sequences are dropped from the path. Example: path [(A,2),(B,1)] where B has 2 screens and A
     * has 4: (B,1) has no successor, so (A,3) is pushed and the new path is [(A,3)].
     */
    private void showNext() {
        Stack<ScreenPos> copy = new Stack<ScreenPos>();
        copy.addAll(states.peek());
        while (!copy.isEmpty()) {
            ScreenPos sp = copy.pop();
            ScreenSequence ss = sp.getSequence();

            if (sp.getIndex() + 1 < ss.getScreens().size()) {
                copy.push(new ScreenPos(sp.getSequence(), sp.getIndex() + 1));
                // On a Stack, add appends at the top just like push.
                states.add(copy);
                showScreenSafe((ScreenDescription) sp.getSequence().getScreens().get(sp.getIndex() + 1));
                return;
            }
        }
        // Every sequence on the path is finished. No snapshot is pushed, so the top still points
        // at the last input screen, which Prev from the confirm screen returns to.
        if(form.getDemandMessage() != null && !form.getDemandMessage().isEmpty()) {
            toSendRequest();
        } else {
            showConfirm();
        }
    }

    /**
     * Builds the confirm screen from the form's optional screen type and sound when the service
     * asks for confirmation. Otherwise it goes straight to verification.
     */
    private void showConfirm() {
        if (environment.getMenuItem().getService().isShowConfirm()) {
            ConfirmScreenDescription sd = new ConfirmScreenDescription();
            sd.setId("confirm");
            String confirmScreen = form.getConfirmScreen();
            if (confirmScreen != null && !confirmScreen.isEmpty()) {
                sd.setType(confirmScreen);
            }

            String confirmSound = form.getConfirmSound();
            if (confirmSound != null && !confirmSound.isEmpty()) {
                sd.setSound(confirmSound);
            }

            sd.setButtons(InitModuleHelper.createKeyMap());
            sd.setTitle(ModuleHelper.getMessage("Provider.universal.confirm.title", environment.getLocale(), environment.getMenuItem().getService().getName()));
            // Set before showing so that a restore while the confirm is up reopens the confirm.
            confirmShowed = true;
            showScreenSafe(sd, new ConfirmScreenListener());
        } else {
            startVerify();
        }
    }

    private void startVerify() {
        MenuItem mi = environment.getMenuItem();
        // The result arrives asynchronously through LocalHelperListener, which leads to a
        // verify-result screen, payment or cancellation.
        helper.verify(mi.getService(), mi.getCommission(), mi.isVerify(), data, new LocalHelperListener(),
                environment.getLocale(), mi.isIgnoreMinMaxCommission());
    }

    /**
     * Drops the current snapshot and re-shows the screen at the top of the previous one.
     */
    private void showPrev() {
        Stack<ScreenPos> current = states.pop();
        if (!states.empty()) {
            ScreenPos sp = states.peek().peek();
            showScreenSafe((ScreenDescription) sp.getSequence().getScreens().get(sp.getIndex()));
        } else {
            // On the first screen the snapshot is put back, so the stack never goes empty, and the
            // inherited back() takes over.
            states.push(current);
            back();
        }
    }

    /**
     * Each overload reports an InitException instead of throwing it, so listener callbacks go on
     * without a checked exception.
     */
    private void showScreenSafe(ScreenDescription sd) {
        try {
            showScreen(sd, screenListener, true);
        } catch (InitException ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    /**
     * canDisaleNext=false keeps Next enabled even when the screen's scanner would disable it.
     */
    private void showScreenSafe(ScreenDescription sd, boolean canDisaleNext) {
        try {
            showScreen(sd, screenListener, canDisaleNext);
        } catch (InitException ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    private void showScreenSafe(ScreenDescription sd, ScreenListener sl) {
        try {
            showScreen(sd, sl, true);
        } catch (InitException ex) {
            ProblemNotifier.notifyError(ex);
        }
    }

    /**
     * Resolves a screen component by type and decor, records the description and its scanner, sets
     * up the Next button and Back handling, then shows the screen and plays its sound. An unknown
     * screen type raises InitException before any state changes.
     */
    private void showScreen(ScreenDescription sd, ScreenListener listener, boolean canDisableNext) throws InitException {
        log.info(">>>>>>" + sd.getType() + "," + sd.getTitle());
        // The id becomes the snapshot depth, for example "2". This also replaces the "confirm" id
        // set by showConfirm.
        sd.setId("" + states.size());
        DataRender.printStack(states);
        CommonScreen cs = CommonScreenStore.getScreen(sd.getType(), sd.getDecor());
        if (cs == null) {
            throw new InitException("Can't get screen type: " + sd.getType());
        }
        currentScreenDescription = sd;
        barcodeScanner = sd.getBarcodeScanner();
        // When the scanner disables Next, the button is looked up as "Next" and then "next". Its
        // enabled state becomes the inverse of canDisableNext, so a normal show disables it and
        // showCurrentScreen re-enables it.
        if (barcodeScanner != null && barcodeScanner.isDisableButtonNext()) {
            ButtonInit bi = sd.getButtons().get("Next");
            if (bi == null) {
                bi = sd.getButtons().get("Next".toLowerCase());
            }
            if (bi != null) {
                //todo доработать, чтобы можно было запретить кнопку при двух экранах и в одном из них открываем второй
                bi.setEnable(!canDisableNext);
            }
        }
        cs.setListener(listener);
        // The first-screen flag is true only for a single snapshot at index 0. With an empty
        // stack, as on a confirm shown without input screens, the size test fails first and peek
        // is never called.
        cs.init(ScreenHelper.processBack(sd, states.size() == 1 && states.peek().peek().getIndex() == 0, parent != null),
                InitModuleHelper.buildScreenInit(environment, data));
        context.showScreen(new ContentScreenAdapterKbr(cs));
        if (sd.getSound() != null) {
            MediaPlayer.getInstance().play(sd.getSound());
        }
    }

    @Override
    protected void mergeData(Map<String, Object> local) {
        if (local != null) {
            data.putAll(local);
        }
    }

    @Override
    protected void showCurrentScreen() {
        // false чтобы можно было переключиться к следующему окну
        showScreenSafe(currentScreenDescription, false);
    }

    @Override
    protected void showNextScreen() {
        showNext();
    }

    @Override
    public BarcodeScannerListener getBarcodeScannerListener() {
        return null;
    }

    /**
     * Returns to the confirm screen if it was the last one reached. Otherwise it re-shows the
     * screen at the top of the path, which needs at least one snapshot.
     */
    @Override
    public void _restore() {
        log.info("Restore input module");
        if (confirmShowed) {
            showConfirm();
        } else {
            ScreenPos sp = states.peek().peek();
            showScreenSafe((ScreenDescription) sp.getSequence().getScreens().get(sp.getIndex()));
        }
    }

    /**
     * Handles the confirm screen. Next starts verification, Exit cancels, and Prev clears the
     * confirm flag so that _restore goes back to the last input screen.
     */
    private class ConfirmScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action " + action + " on confirm screen");
            UniversalInputModule.this.cancelListener = cancelListener;
            if (ActionType.isNext(action)) {
                startVerify();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                confirmShowed = false;
                _restore();
            }
        }

        public void onLocale(Locale locale) {
            environment.setLocale(locale);
        }

        /**
         * A redirect is refused once the current cash keeper holds a non-empty sum. With no keeper
         * at all the redirect goes ahead.
         */
        public void onRedirect(int serviceId) {
            Keeper current = CashManager.getDefaultInstance().current();
            log.info("canRedirect: Request for permission to redirect from PaymentModule");
            if (current != null && !current.getSum().isEmpty()) {
                //если наличные уже приняты
                log.info("canRedirect: Current keeper is not empty. Skip redirect");
            } else {
                log.info("canRedirect: Keeper is empty.");
                _redirect(serviceId);
            }
        }
    }

    /**
     * Handles the screen showing verify results. Next pays, and Prev calls _restore, which reopens
     * the confirm screen if one was shown before verification and otherwise the last input screen.
     */
    private class VerifyConfirmScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            log.info("Action " + action + " on confirm screen");
            UniversalInputModule.this.cancelListener = cancelListener;
            if (ActionType.isNext(action)) {
                toPayment();
            } else if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                _restore();
            }
        }

        public void onLocale(Locale locale) {
            environment.setLocale(locale);
        }
    }

    /**
     * Listener for every input screen. Its actions drive redirects, nested sequences and
     * Next/Prev/Exit navigation.
     */
    private class LocalScreenListener extends ComplexScreenListener {

        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> local, Runnable cancelListener) {
            log.info("action=" + action);
            UniversalInputModule.this.cancelListener = cancelListener;
            // The screen's values are merged first, so redirect params and the next sequence see
            // what the user just entered.
            data.putAll(local);
            Object redirect = local.get("#redirect");
            if (redirect instanceof RedirectCustomData) {
                RedirectCustomData rcd = (RedirectCustomData) redirect;
                // The redirect carries only the params the selector names, taken from the updated
                // data.
                _redirect(rcd.getService(), getRedirectParams(rcd.getParams()));
            } else {
                // Removed only from the screen's local map, after its values were already copied
                // into data.
                Object sequence = local.remove("#sequence");
                DataRender.dataToStr(data);
                try {
                    if (sequence instanceof SequenceCustomData) {
                        SequenceCustomData scd = (SequenceCustomData) sequence;
                        ScreenSequence ss = scd.getScreenSequence();
                        // An empty nested sequence still merges its fields, then advances as if
                        // Next had been pressed.
                        if (ss.getScreens() != null && !ss.getScreens().isEmpty()) {
                            showNext(ss);
                        } else {
                            StoreHelper.mergeData(data, ss.getFields());
                            showNext();
                        }
                    } else if ("Next".equals(action)) {
                        showNext();
                    } else if ("Prev".equals(action)) {
                        showPrev();
                    } else if ("Exit".equals(action)) {
                        cancel(null);
                    }
                } catch (InitException ex) {
                    ProblemNotifier.notifyError(ex);
                }
            }
        }

        public void onRedirect(int serviceId) {
            // A null list yields an empty parameter map.
            _redirect(serviceId, getRedirectParams((List<String>) null));
        }

        public void onRedirect(ServiceType serviceType) {
            _redirect(serviceType);
        }

        public void onRedirect(MenuItem menuItem) {
            _redirect(menuItem);
        }
    }

    /**
     * Receives the outcome of startVerify and decides between the verify-result screen, payment
     * and cancellation.
     */
    private class LocalHelperListener implements ProviderHelperListener {

        @Override
        public void onVerifyComplete(VerifyResult result) {
            log.info("Verify complete: " + result);
            if (result.getDataItems() != null && result.getDataItems().length > 0) {
                boolean addItem = false;
                for (VerifyDataItem vdi : result.getDataItems()) {
                    // In and InOut items are stored with their server flags, a missing value
                    // counting as 0, and they make the result worth showing to the user.
                    if (ArgumentType.In.equals(vdi.getType()) || ArgumentType.InOut.equals(vdi.getType())) {
                        data.put(vdi.getKey(), new InputElement(vdi.getKey(),
                                vdi.getKeyTitle(), vdi.getValue(), vdi.getValueTitle(),
                                (vdi.getFlags() != null) ? vdi.getFlags() : 0));
                        addItem = true;
                    } else {
                       InputElement ie = new InputElement(vdi.getKey(), vdi.getKeyTitle(), vdi.getValue(),
                               vdi.getValueTitle(), (vdi.getFlags() != null) ? vdi.getFlags() : 0);
                       // Items of any other type are stored too, but their flags are replaced by 3
                       // whatever the server sent.
                       ie.setFlags(3);
                       data.put(vdi.getKey(), ie);
                    }
                }
                if (result.getSumPurchase() != null) {
                    // The server's purchase sum replaces any #sum entered on screens, and
                    // toPayment reads it from there.
                    data.put("#sum", result.getSumPurchase());
                }

                // The result screen appears only when an In/InOut item came back and the service
                // asks to show verify results. Every other path goes straight to payment.
                if (!addItem) {
                    log.info("Not added items to confirm, go to payment");
                    toPayment();
                } else if (environment.getMenuItem().getService().isShowVerifyResult()) {
                    ConfirmScreenDescription sd = new ConfirmScreenDescription();
                    sd.setButtons(InitModuleHelper.createKeyMap());
                    sd.setTitle(result.getTitle());
                    showScreenSafe(sd, new VerifyConfirmScreenListener());
                } else {
                    toPayment();
                }
            } else {
                toPayment();
            }

        }

        @Override
        public void onVerifyError() {
            log.info("Verify error");
            // Invokes the cancel callback from the latest screen action.
            ModuleHelper.invoke(cancelListener);
        }

        @Override
        public void onVerifyErrorRestore() {
            log.info("Erron on verify. Restore module");
            restore();
        }

        @Override
        public void toPayment() {
            UniversalInputModule.this.toPayment();
        }
    }

    /**
     * Builds the data handed to a redirect. Null or empty → empty map; ["$all"] → a copy of all
     * data; otherwise each named key maps to its value, or to null when absent. Example: ["phone"]
     * with phone stored → {phone=<its element>}.
     */
    private Map<String, Object> getRedirectParams(List<String> params) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (params != null && !params.isEmpty()) {
            if (params.size() == 1 && "$all".equals(params.get(0))) {
                map.putAll(data);
            } else {
                for (String param : params) {
                    map.put(param, data.get(param));
                }
            }
        }
        return map;
    }

    /**
     * Posts a demand built from a "question" sequence value, the service id narrowed to short, and
     * the entered data as "key=value;" pairs, such as "account=123;phone=555;". It then shows the
     * form's demand message in an info dialog whose ExitDialogListener is bound to this module.
     */
    private void toSendRequest() {
        log.info("Send demand request");
        int val = SequenceManager.getValueQuietly("question");
        StringBuilder sb = new StringBuilder();
        for (InputElement ie : StoreHelper.convert(data)) {
            sb.append(ie.getKey()).append("=").append(ie.getValue()).append(";");
        }
        context.getServerConnector().putDemand(new Demand(val,
                (short) environment.getMenuItem().getService().getId(), sb.toString()));
        log.info("Show message");
        String message = form.getDemandMessage();
        DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Info, message,
                10, DC.cases(1, environment.getLocale()),
                UserCase.Ok);
        dlg.addListener(new ExitDialogListener(this));
        context.showDialog(dlg);
    }

    /**
     * Works out the operation sum and the optional min and max limits from the data, stores the
     * limits and payment options in the session pack, then starts payment. Without a usable #sum
     * the pack's existing operation sum is kept.
     */
    private void toPayment() {
        DataRender.dataToStr(data);
        Object obj = data.get("#sum");
        Sum operationSum = Session.getInstance().getPack().getOperationSum();
        Sum minSumLimit = null;
        Sum maxSumLimit = null;
        if (obj != null) {
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                // Scales the integer amount by its fraction digits. Example: 12345 with 2 digits
                // becomes 123.45.
                operationSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                // Accepts digits with an optional point and at most two decimals, so "150" and
                // "150.5" parse. "150,50" is only logged, and the previous sum is kept.
                if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    operationSum = new Sum(Double.parseDouble(ie.getValue()));
                } else if (ie.hasFlag(InputElement.FLAG_MASKED)) {
                    log.error("Wrong sum format: " + ie);
                } else {
                    log.error("Wrong sum format: " + ie.getValue());
                }
            } else if (obj instanceof Sum) {
                operationSum = (Sum) obj;
            }
        }
        // The form names the data key holding the lower limit, and it is converted exactly like
        // #sum.
        if (form.getMinSumLimit() != null) {
            obj = data.get(form.getMinSumLimit());
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                minSumLimit = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    minSumLimit = new Sum(Double.parseDouble(ie.getValue()));
                } else if (ie.hasFlag(InputElement.FLAG_MASKED)) {
                    log.error("Wrong sum-min format: " + ie);
                } else {
                    log.error("Wrong sum-min format: " + ie.getValue());
                }
            } else if (obj instanceof Sum) {
                minSumLimit = (Sum) obj;
            }
            // Stored even when the key is missing or unparseable, in which case the limit is set
            // to null.
            Session.getInstance().getPack().setMinSum(minSumLimit);
        }
        if (form.getMaxSumLimit() != null) {
            obj = data.get(form.getMaxSumLimit());
            if (obj instanceof TransactionSum) {
                TransactionSum ts = (TransactionSum) obj;
                maxSumLimit = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
            } else if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                if (ie.getValue().matches("^\\d+(\\.\\d{0,2})?")) {
                    maxSumLimit = new Sum(Double.parseDouble(ie.getValue()));
                } else if (ie.hasFlag(InputElement.FLAG_MASKED)) {
                    log.error("Wrong sum-max format: " + ie);
                } else {
                    log.error("Wrong sum-max format: " + ie.getValue());
                }
            } else if (obj instanceof Sum) {
                maxSumLimit = (Sum) obj;
            }
            // Same rule as the minimum: a missing or unparseable value sets a null maximum.
            Session.getInstance().getPack().setMaxSum(maxSumLimit);
        }
        PaymentParams pp = form.getPaymentParams();
        // Without payment params both single-check printing and returns are turned off.
        Session.getInstance().getPack().setPrintByOne(pp != null && pp.isSingleCheck());
        Session.getInstance().getPack().setAllowReturn(pp != null && pp.isAllowReturn());

        InitModuleHelper.processData(data);
        // processData runs on the same map that is then passed to payment, together with the sum
        // screen description built from the form.
        _startPayment(environment, createSSD(environment), data, operationSum, null, null);
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        return (SumScreenDescription) form.getSumDescription();
    }

}
