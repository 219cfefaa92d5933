/*
 * Runs a scripted input flow for one menu item's service. On start it loads the scenario for the
 * service code and locale, seeds the shared data map from prefill and init data, and shows the
 * chosen first screen. Every screen id passes through showScreen, which handles the special ids
 * exit, previous and pay, or renders a described screen and makes its action map current. User
 * actions reach LocalScreenListener, which runs the matching action sequence with
 * TerminalEnvironment as its callback surface for screens, dialogs, tasks and card hardware. The
 * pay id moves sums, commission and payments into the session pack and hands control to the
 * payment module.
 */
package ru.torteza.module.input.advanced;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.DisplayedUserCase;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.advanced.AdvancedBaseDialog;
import ru.torteza.gui.utils.VSTemplateProcessor;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hdw.dev.crd.CRMsg;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardStateListener;
import ru.torteza.hdwbridge.Logger;
import ru.torteza.hdwbridge.sc.SmartCardProcessor;
import ru.torteza.input.model.Data;
import ru.torteza.input.model.FeeSum;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.StoreHelper;
import ru.torteza.input.model.TransactionSum;
import ru.torteza.input.model.advanced.AdvancedCommissionCalculator;
import ru.torteza.input.model.advanced.AdvancedHardwareApi;
import ru.torteza.input.model.advanced.AdvancedScreenDescription;
import ru.torteza.input.model.advanced.AsyncTask;
import ru.torteza.input.model.advanced.MethodType;
import ru.torteza.input.model.advanced.OpenUrlTarget;
import ru.torteza.input.model.advanced.PaymentParams;
import ru.torteza.input.model.advanced.Printer;
import ru.torteza.input.model.advanced.Scenario;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ContextHelper;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleRequestListener;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.hdw.CardDispenserHandler;
import ru.torteza.input.model.advanced.actions.hdw.CardReaderHandler;
import ru.torteza.input.model.advanced.actions.hdw.LockerHandler;
import ru.torteza.input.model.advanced.actions.hdw.SmartCardHandler;
import ru.torteza.input.model.advanced.actions.hdw.WebcamHandler;
import ru.torteza.input.model.advanced.actions.request.CardRequestListener;
import ru.torteza.input.model.advanced.actions.request.ServerConnector;
import ru.torteza.input.model.advanced.messages.B;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.barcode.BarcodeData;
import ru.torteza.input.model.field.barcode.BarcodeException;
import ru.torteza.input.model.field.barcode.BarcodeScanner;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.Paths;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.ComplexScreenListener;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InitModuleHelper;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.advanced.attribute.EnvAttributeProcessor;
import ru.torteza.module.input.advanced.hdw.CardLogger;
import ru.torteza.module.input.advanced.hdw.CardReaderHandlerImpl;
import ru.torteza.module.input.advanced.hdw.SmartCardHandlerImpl;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.utils.ExitDialogListener;
import ru.torteza.parser.ParseException;
import ru.torteza.parser.adv.ScenarioStore;
import ru.torteza.provider.ProviderHelper;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.service.comission.Commission;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.PathUtils;

/**
 * Card reader state changes arrive through onCardState and are forwarded to whatever screen is
 * current.
 */
public class AdvancedInputModule extends BaseInputModule implements CardStateListener {

    private MenuItem menuItem;
    private Locale locale;
    /**
     * Loaded in _start, and read by _createSSD, the pay branch and every screen lookup, so it must
     * be set before any of them runs.
     */
    private Scenario scenario;
    /**
     * Shared data context for screens and actions; keys starting with '#' hold values the module
     * itself reads or writes. TerminalEnvironment.showScreen replaces this reference with a
     * filtered copy, so a holder of the old map keeps the old contents.
     */
    private Map<String, Object> data;
    /**
     * Single callback object passed to every ActionContext created by the screen listener.
     */
    private TerminalEnvironment te;
    /**
     * Barcode text from init data, parsed on the first screen that has a barcode scanner and
     * cleared only after a successful parse.
     */
    private String initBarcodeString;
    /**
     * Id of the last described screen shown, including void screens; _restore shows it again.
     * Special ids never overwrite it.
     */
    private String currentId;
    /**
     * Actions of the current screen, looked up by action type in the listener; a void screen swaps
     * it and its cancel wrapper can put the previous map back.
     */
    private ActionMap currentMap;
    /**
     * Map a void screen's cancel wrapper restores; written by the LocalVoidScreenCancelListener
     * constructor, so a later void screen replaces it.
     */
    private ActionMap prevMap;
    private Environment environment;
    private CommonScreen currentScreen;
    private ScreenDescription currentScreenDesription;
    private ComplexScreenListener screenListener;
    private ScenarioStore scenarioStore;
    private SumScreenDescription sumDescription;
    private VSTemplateProcessor processor;
    /**
     * Created on the first card track request and then reused; cancel stops it and clears the
     * field.
     */
    private CardReaderService crs;
    /**
     * Created on the first card module task and reused; cancel stops it and clears the field.
     */
    private CardModuleService cardModuleService;
    /**
     * Both handlers stay null when the card processor store has no card reader, and the hardware
     * API then hands out null.
     */
    private SmartCardHandlerImpl sch;
    private CardReaderHandlerImpl crh;

    /**
     * Any failure building the template processor is ignored, leaving processor null for getOffer.
     */
    public AdvancedInputModule(ApplicationContext context) {
        super(context);
        screenListener = new LocalScreenListener(context);
        te = new TerminalEnvironment();
        scenarioStore = new ScenarioStore(Paths.getScenarioPath(), Paths.getEncodePath());
        try {
            processor = new VSTemplateProcessor(PathUtils.getAppHome());
        } catch (Throwable e) {
        }

    }

    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        locale = environment.getLocale();
        menuItem = environment.getMenuItem();
        B.setLocale(environment.getLocale());
        screenListener.setEnvironment(environment);
        // If personal numbers cannot be read, the listener simply goes without them.
        try {
            screenListener.setPersonalNumbers(ReferenceManager.getInstance().getPersonalNumbers());
        } catch (ReferenceException e) {
            //nothing
        }
        data = new HashMap<String, Object>();
        long begin = System.currentTimeMillis();
        try {
            log.info("Load scenario");
            scenario = scenarioStore.getScenario(menuItem.getService().getCode(), environment.getLocale());
            log.info("Success");
            log.info("<<<<<" + scenario.getPrefillItem());
            // Prefill runs before the reserved '#' keys are written, so those two keys overwrite
            // any prefilled value of the same name.
            ModuleHelper.prefillStore(scenario.getPrefillItem(), environment, data);
            data.put("#chnum-name", scenario.getChangeNumber());
            data.put("#printer-type", context.getPrinterQueue().getPrinterType().toString());
            log.info(">>>>>" + data);
            Session.getInstance().getPack().setChangeNumber(scenario.getChangeNumber());
            long end = System.currentTimeMillis();
            // Elapsed time covers scenario load and prefill: over 800 ms it is reported once as a
            // problem, over 5 ms it is only logged at debug. For example 30 ms gives a debug line
            // and 900 ms a notification.
            if ((end - begin) > 800) {
                Service service = environment.getMenuItem().getService();
                ProblemNotifier.notifyProblemOnce("Parsing form is too slow. Timeout=" + (end - begin) + " ms, service=" + service.getName() + "," + service.getId());
            } else if ((end - begin) > 5) {
                log.debug("Parsing timeout: " + (end - begin));
            }
            // Placed after the scenario is loaded, because _createSSD searches the scenario's
            // screens.
            sumDescription = createSSD(environment);
            log.debug("Scenario: " + scenario);
            String cardHandler = scenario.getCardHandler();
            CardProcessorStore cardProcStore = CardProcessorStore.getInstance();
            // The handler name is lowercased into a package name, so a handler "Abc" loads
            // ru.torteza.smartcard.abc.CardProcessor, which must have a public constructor taking
            // a Logger.
            if (cardHandler != null) {
                SmartCardProcessor scp = (SmartCardProcessor) Class.forName("ru.torteza.smartcard." + cardHandler.toLowerCase() + ".CardProcessor").
                        getConstructor(Logger.class).newInstance(new CardLogger());
                cardProcStore.setProcessor(scp);
            }
            // Fetched whether or not a processor was just set, so a reader already in the store is
            // still used.
            CardReader cr = cardProcStore.getCardReader();
            if (cr != null) {
                sch = new SmartCardHandlerImpl(cr);
                crh = new CardReaderHandlerImpl(cr, this);
            }
            boolean isProcess = false;
            Map<String, Object> initData = environment.getInitData();
            // Non-empty init data marks a process start: a barcode string is held for later
            // parsing, a card string is stored as an InputElement under "card", and fillStore then
            // copies the init data into the store.
            if (initData != null && !initData.isEmpty()) {
                Object barcodeAttr = initData.get("barcode");
                if (barcodeAttr instanceof String) {
                    initBarcodeString = (String) barcodeAttr;
                }
                Object cardAttr = initData.get("card");
                if (cardAttr instanceof String) {
                    String card = (String) cardAttr;
                    data.put("card", new InputElement("card", "Номер карты", card));
                }
                ModuleHelper.fillStore(initData, data);
                isProcess = true;
            }

            String beginProcess = scenario.getBeginProcess();
            String beginTemplate = scenario.getBeginTemplate();
            Session session = Session.getInstance();
            // Start screen priority is the template begin when the session skips input and one is
            // set, then the process begin for init data starts, then the scenario's normal begin.
            if (session.getPaymentTemplateState().isSkipInput() && beginTemplate != null && !beginTemplate.isEmpty()) {
                showScreen(beginTemplate);
            } else if (isProcess && beginProcess != null && !beginProcess.isEmpty()) {
                showScreen(beginProcess);
            } else {
                showScreen(scenario.getBegin());
            }
            // Clears any map a void first screen stored, because there was no earlier screen to
            // return to.
            prevMap = null;
        } catch (ParseException e) {
            throw new DescriptionException(e);
        } catch (Throwable e) {
            throw new ModuleInitException(e);
        }
    }

    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        SumScreenDescription ssd = null;
        Iterator keyIterator = scenario.getScreens().keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = (String) keyIterator.next();

            if (scenario.getScreens().get(key).getDescription() instanceof SumScreenDescription) {
                ssd = (SumScreenDescription) scenario.getScreens().get(key).getDescription();
                break;
            }
        }
        if (ssd == null) {
            ssd = new SumScreenDescription();
            ssd.setType("sum");
        }
        return ssd;
    }

    /**
     * Cancel wrapper for void screens: running it restores the action map saved before the void
     * screen, then runs the cancel listener that was active when the void screen started.
     */
    private class LocalVoidScreenCancelListener implements Runnable {

        Runnable prevCancel;

        public LocalVoidScreenCancelListener(Runnable prevCancel, ActionMap prevMap) {
            this.prevCancel = prevCancel;
            // Assigns the outer module field rather than a field of this wrapper, so run reads
            // whatever value that field holds at that moment.
            AdvancedInputModule.this.prevMap = prevMap;
        }

        @Override
        public void run() {
            if (prevMap != null) {
                currentMap = prevMap;
            }
            ModuleHelper.invoke(prevCancel);
        }
    }

    @Override
    protected void _restore() {
        ModuleHelper.invoke(cancelListener);
        try {
            showScreen(currentId);
        } catch (InitException e) {
            ProblemNotifier.notifyError(e);
        }
    }

    @Override
    public synchronized void cancel(Intent intent) {
        try {
            if (cardModuleService != null) {
                CardModuleService tcms = cardModuleService;
                tcms.cancel();
                cardModuleService = null;
            }
            if (crs != null) {
                CardReaderService tcrs = crs;
                tcrs.cancel();
                crs = null;
            }
            super.cancel(intent);
        } catch (Exception e) {
            log.error(e, e);
            ModuleHelper.invoke(cancelListener);
        }
    }

    public void setCancelListener(Runnable cancelListener) {
        this.cancelListener = cancelListener;
    }

    @Override
    public Map<String, Object> getDataContext() {
        return data;
    }

    @Override
    protected void mergeData(Map<String, Object> local) {
        if (local != null) {
            data.putAll(local);
        }
    }

    @Override
    protected void showCurrentScreen() {
        if (currentScreen != null) {
            try {
                currentScreen.init(Helper.processButtons(currentScreenDesription, currentMap), InitModuleHelper.buildScreenInit(environment, data));
                currentScreen.setListener(screenListener);
                context.showScreen(new ContentScreenAdapterKbr(currentScreen));
            } catch (InitException e) {
                ProblemNotifier.notifyError(e);
            }
        } else {
            log.error("Current screen not set");
        }
    }

    @Override
    protected void showNextScreen() {
        screenListener.onAction("Next", data, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * Besides described screens, it accepts exit to cancel the module, previous (also spelled
     * previos) to go back, and pay to start payment.
     */
    private void showScreen(String screenId) throws InitException {
        log.info("Go to screen: " + screenId);
        if ("exit".equals(screenId)) {
            cancel((Intent) null);
        } else if ("previous".equals(screenId) || "previos".equals(screenId)) {
            back();
        } else if ("pay".equals(screenId)) {
            // Cleared so card state events no longer reach a screen once payment starts.
            currentScreen = null;
            Object obj = data.get("#sum");
            Pack pack = Session.getInstance().getPack();
            Sum operationSum = pack.getOperationSum();
            // #sum holds minor units plus a digit count: 12345 with 2 fraction digits gives 12345
            // * 10^-2 = 123.45. Without #sum the pack's existing operation sum is kept.
            if (obj != null) {
                TransactionSum ts = (TransactionSum) obj;
                operationSum = new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits()));
            }
            setSumsInPack(pack);
            PaymentParams paymentParams = scenario.getPaymentParams();
            // No payment key means a single payment through the base class, with allow-return and
            // print-by-one false when params are absent; with a key, the data value under it is
            // the cart and must exist.
            if (paymentParams == null || paymentParams.getKey() == null || paymentParams.getKey().trim().isEmpty()) {
                pack.setAllowReturn(paymentParams != null && paymentParams.isAllowReturn());
                pack.setPrintByOne(paymentParams != null && paymentParams.isSingleCheck());
                InitModuleHelper.processData(data);
                _startPayment(environment, sumDescription, data, operationSum, null, null);
            } else {
                Object cart = data.get(paymentParams.getKey());
                if (cart == null) {
                    throw new InitException("Переменная с именем " + paymentParams.getKey() + "не задана");
                }
                pack.setSumDistributionType(paymentParams.getDistributionType());
                InitModuleHelper.processData(data);
                startPayment(environment, sumDescription, data, operationSum, null, null, cart);
            }
        } else {
            currentId = screenId;
            AdvancedScreenDescription screen = scenario.getScreenById(screenId);
            if (screen == null) {
                throw new InitException("Screen with id='" + screenId + "' not found");
            }
            ScreenDescription description = screen.getDescription();
            // A void screen shows nothing: its actions become current and Next fires at once, with
            // a cancel wrapper that returns to the previous action map.
            if ("void".equals(description.getType())) {
                ActionMap previousMap = currentMap;
                currentMap = screen.getActionMap();
                screenListener.onAction("Next", data, new LocalVoidScreenCancelListener(cancelListener, previousMap));
            } else {
                currentMap = screen.getActionMap();
                // Screen implementation is chosen by description type and decor; an unknown type
                // raises InitException before any state beyond currentId and currentMap changes.
                currentScreen = CommonScreenStore.getScreen(description.getType(), description.getDecor());
                if (currentScreen == null) {
                    throw new InitException("Unknown screen type: " + description.getType());
                }
                currentScreenDesription = description;
                // Inherited scanner field is set to this screen's scanner, or to null when the
                // screen has none.
                barcodeScanner = currentScreenDesription.getBarcodeScanner();//установили сканер по умолчанию
                ScreenDescription sd;
                // When the scanner asks for it, buttons are built with Next disabled, so the
                // screen waits for a scan.
                if (barcodeScanner != null && barcodeScanner.isDisableButtonNext()) {
                    sd = Helper.processButtonsDisableNext(description, currentMap);
                } else {
                    sd = Helper.processButtons(description, currentMap);
                }
                sd = Helper.processScreenTitle(sd, data);
                currentScreen.init(sd, InitModuleHelper.buildScreenInit(environment, data));
                currentScreen.setListener(screenListener);
                context.showScreen(new ContentScreenAdapterKbr(currentScreen));
                BarcodeScanner bscaner = description.getBarcodeScanner();
                // The init barcode is parsed after the screen is shown and its elements are merged
                // into data; on a parse error it is kept and tried again on the next screen with a
                // scanner.
                if (initBarcodeString != null && bscaner != null) {
                    try {
                        BarcodeData parse = bscaner.getParser().parse(initBarcodeString);
                        Map<String, InputElement> convert = ContextHelper.convert(parse.getElements());
                        data.putAll(convert);
                        initBarcodeString = null;
                    } catch (BarcodeException e) {
                        log.warn(e, e);
                    }
                }
                if (description.getSound() != null) {
                    MediaPlayer.getInstance().play(description.getSound());
                }
            }
        }
    }

    /**
     * Each limit is copied to the pack only when present with the right type, using the same
     * minor-unit conversion as #sum: 500 with 2 digits gives 5.00. The fee is copied into the
     * service commission FeeSum type.
     */
    private void setSumsInPack(Pack pack) {
        Object obj = data.get("#sum-min");
        TransactionSum ts;
        FeeSum fs;
        if (obj instanceof TransactionSum) {
            ts = (TransactionSum) obj;
            pack.setMinSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
        }
        obj = data.get("#sum-max");
        if (obj instanceof TransactionSum) {
            ts = (TransactionSum) obj;
            pack.setMaxSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
        }
        obj = data.get("#sum-deposit-max");
        if (obj instanceof TransactionSum) {
            ts = (TransactionSum) obj;
            pack.setMaxDepositSum(new Sum(ts.getSum() * Math.pow(10, -ts.getFractionDigits())));
        }
        obj = data.get("#fee-sum");
        if (obj instanceof FeeSum) {
            fs = (FeeSum) obj;
            log.info("Set provider fee: " + fs);
            pack.setProviderFee(new ru.torteza.service.comission.FeeSum(fs.getFee(), fs.getFeeName(), fs.getFeePercent()));
        }
    }

    /**
     * Builds one Payment per selected cart item and starts the sum screen. The cart must be a List
     * of Data, and the method is reached only when the payment params carry a key, so those params
     * are present here.
     */
    private void startPayment(Environment environment, SumScreenDescription ssd, Map<String, Object> data, Sum operationSum, Service srv, Commission comm, Object pCart) throws InitException {
        if (!(pCart instanceof List)) {
            throw new InitException("" + pCart + " не является nested data");
        }
        List<Data> cart = (List<Data>) pCart;

        List<Payment> payments = new LinkedList<Payment>();
        Service envService;
        Pack pack = Session.getInstance().getPack();
        envService = environment.getMenuItem().getService();
        Service s = srv == null ? envService : srv;
        int sid = (srv == null ? envService : srv).getId();
        Short stid = (srv == null ? envService : srv).getServiceTypeId();
        Commission comission;
        // Commission priority is a personal commission found from data, service id and service
        // type, then the passed commission, then the menu item's; the pack flag records whether
        // the personal one was used.
        Commission personal = ProviderHelper.getPersonalCommission(data, sid, stid);
        pack.setPersonalComm(false);
        if (personal != null) {
            log.info("Set personal commission: " + personal);
            comission = personal;
            pack.setPersonalComm(true);
        } else if (comm != null) {
            comission = comm;
        } else {
            comission = environment.getMenuItem().getCommission();
        }
        pack.setService(s);
        pack.setCommission(comission);
        pack.setPrintByOne(scenario.getPaymentParams().isSingleCheck());
        pack.setAllowReturn(scenario.getPaymentParams().isAllowReturn());
        // Only items whose "selected" value is "1" count. "summ" is parsed with a comma taken as
        // the decimal point and multiplied by "service-count", which defaults to 1 when absent or
        // empty: "10,50" with count 3 gives 31.50.
        for (Data dt : cart) {
            Map elems = StoreHelper.convert(dt.getElements());
            InputElement selected = StoreHelper.getElement2("selected", elems);
            if ("1".equals(selected.getValue())) {
                InputElement ie = StoreHelper.getElement2("summ", elems);
                InputElement ie2 = StoreHelper.getElement2("service-count", elems);
                int count = 1;
                if (ie2 != null && !ie2.getValue().isEmpty()) {
                    try {
                        count = Integer.parseInt(ie2.getValue());
                    } catch (NumberFormatException e) {
                        throw new InitException("Некорректное значение количества услуги", e);
                    }
                }
                if (!ie.getValue().isEmpty()) {
                    try {
                        Sum sum = new Sum(Double.parseDouble(ie.getValue().replace(',', '.')));
                        // Empty "summ" values and empty sums yield no payment, so a selected item
                        // can be skipped silently.
                        if (!sum.isEmpty()) {
                            Payment p = new Payment();
                            p.setOperationSum(sum.mul(count));
                            Map<String, Object> data1 = new HashMap<String, Object>();
                            PaymentParams paymentParams = scenario.getPaymentParams();
                            // The later putAll wins: with first-params-context, item elements
                            // override module data; otherwise module data overrides item elements.
                            if (paymentParams != null && paymentParams.isFirstParamsContext()) {
                                data1.putAll(data);
                                data1.putAll(elems);
                            } else {
                                data1.putAll(elems);
                                data1.putAll(data);
                            }
                            p.setData(StoreHelper.clearMulti(data1));
                            payments.add(p);
                        }
                    } catch (Exception e) {
                        log.error(e, e);
                        throw new InitException("Некорректное значение суммы", e);
                    }
                }
            }
        }

        // At least one payment must result, otherwise InitException reports that no services were
        // chosen.
        if (payments.isEmpty()) {
            throw new InitException("Услуги не выбраны");
        }
        pack.setPayments(payments);
        pack.setOperationSum(operationSum);
        CommonSumScreen css = (CommonSumScreen) CommonScreenStore.getSumScreen(ssd, environment.getMenuItem(), true);
        try {
            ScreenInit si = null;
            si = InitModuleHelper.buildScreenInit(environment, data, srv == null ? environment.getMenuItem().getService() : srv, comission);
            // When a cash device manager exists, "coin-enable" is "true" only if a default coin
            // validator exists and is enabled, otherwise "false".
            if (CashDeviceManager.getInstance() != null) {
                si.getData().put("coin-enable", String.valueOf(CashDeviceManager.getInstance().getDefaultCoinValidator() != null
                        && CashDeviceManager.getInstance().getDefaultCoinValidator().isEnabled()));
            }
            si.setPayments(Session.getInstance().getPack().getPayments());
            css.init(ssd, si);
            log.info("Start payment");
            environment.getPaymentModule().startPayment(environment, css);
        } catch (InitException e) {
            ProblemNotifier.notifyError(e);
        }
    }

    @Override
    public void onCardState(int cardState) {
        log.info("Card state is change: " + CRMsg.getCardState(cardState));
        if (cardState == 2) {
            if (currentScreen != null) {
                log.info("Notify screen");
                currentScreen.onEvent(new Event(0));
            } else {
                log.info("Screen is null, skip");
            }
        } else {
            if (currentScreen != null) {
                currentScreen.onEvent(new Event(2));
            }
        }
    }

    private class LocalScreenListener extends ComplexScreenListener {

        public LocalScreenListener(ApplicationContext context) {
            super(context);
        }

        @Override
        public void _onAction(String action, Map<String, Object> localData, final Runnable cancelListener) {
            AdvancedInputModule.this.log.info("Action: " + action);
            AdvancedInputModule.this.cancelListener = cancelListener;
            try {
                // The error dialog action shows the text under "#error.message" instead of running
                // a scripted action.
                if (DialogType.ERRORDIALOG.toString().equals(action)) {
                    String error = (String) localData.get("#error.message");
                    DialogScreen ds = ComponentFactory.getInstance().createDialog(DialogType.ERRORDIALOG, error, 3, (DisplayedUserCase[]) null, UserCase.Ok);
                    AdvancedInputModule.this.context.showDialog(ds);
                } else {
                    // Lookup tries the action name as given, then lowercased: "Next" falls back to
                    // "next".
                    Action act = currentMap.getActionByType(action);
                    if (act == null) {
                        act = currentMap.getActionByType(action.toLowerCase());
                    }
                    // Each action gets the shared environment, the current cancel listener, data
                    // merged with the screen's local values, and the service id narrowed to short.
                    ActionContext context = new ActionContext(te, cancelListener, act.getSequence(), ContextHelper.mergeData(data, localData), (short) menuItem.getService().getId());
                    context.execute();
                }
            } catch (Exception e) {
                AdvancedInputModule.this.log.error(e, e);
                ru.torteza.srv.api.event.Event event = new ru.torteza.srv.api.event.Event(EventType.SoftwareFault, "Advanced: " + e.getMessage());
                AdvancedInputModule.this.context.getServerConnector().sendEvent(event);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, i18n.B.get("Provider.advanced.process.error", locale), 10, DC.cases(1), UserCase.Ok);
                dialog.addListener(new ExitDialogListener(AdvancedInputModule.this));
                AdvancedInputModule.this.context.showDialog(dialog);
            }
        }

        @Override
        public void onRedirect(int serviceId) {
            AdvancedInputModule.this._redirect(serviceId);
        }

        @Override
        public void onRedirect(ServiceType serviceType) {
            AdvancedInputModule.this._redirect(serviceType);
        }

        @Override
        public void onRedirect(MenuItem menuItem) {
            AdvancedInputModule.this._redirect(menuItem);
        }

        @Override
        public void onLocale(Locale locale) {
            super.onLocale(locale);
            B.setLocale(locale);
        }

    }

    /**
     * Module-level error dialog: logs the exception and shows a generic error whose closing exits
     * through ExitDialogListener.
     */
    private void showError(Exception ex) {
        log.error(ex, ex);
        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, i18n.B.get("Provider.advanced.process.error", locale), 10, DC.cases(1), UserCase.Ok);
        dialog.addListener(new ExitDialogListener(AdvancedInputModule.this));
        context.showDialog(dialog);
    }

    /**
     * Callbacks through which scenario actions act on the terminal; they read and replace the
     * outer module's data, services and current screen.
     */
    private class TerminalEnvironment implements ru.torteza.input.model.advanced.Environment {

        @Override
        public void showDialog(DialogAction dialog) {
            log.info("Требуется показ диалога: " + dialog);
            AdvancedBaseDialog dialog1 = ComponentFactory.getInstance().createDialog(dialog);
            context.showDialog(dialog1);
        }

        @Override
        public void showScreen(String nextScreen, Map<String, Object> localData) {
            log.info("Needs to show screen: " + nextScreen);
            data.putAll(localData);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            Iterator keyIterator = data.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = (String) keyIterator.next();
                if (data.get(key) != null) {
                    result.put(key, data.get(key));
                }
            }
            data = result;
            try {
                AdvancedInputModule.this.showScreen(nextScreen);
            } catch (InitException e) {
                showError(e);
            }
        }

        @Override
        public void showError(Exception ex) {
            log.info("Произошла ошибка при обработке скрипта", ex);
            String servId = "";
            if (environment.getMenuItem() != null && environment.getMenuItem().getService() != null) {
                servId = "(service=" + environment.getMenuItem().getService().getId() + ") ";
            }
            ClientInterface serverConnector = context.getServerConnector();
            serverConnector.sendEvent(new ru.torteza.srv.api.event.Event(EventType.SoftwareFault, "Advanced " + servId + ": " + ex.getMessage()));
            ru.torteza.hardware.device.scanner.BarcodeScanner.getScanner().removeListener(barcodeListener);
            AdvancedInputModule.this.showError(ex);
        }

        @Override
        public void execute(AsyncTask task) {
            log.info("Требуется выполнение задачи: " + task);
            context.getTaskExecutor().execute(new TaskAdapter(task, locale));
        }

        @Override
        public ServerConnector getConnector() {
            return new ConnectorAdapter(context.getServerConnector());
        }

        @Override
        public AdvancedHardwareApi getHardwareApi() {
            return new AdvancedHardwareApi() {

                @Override
                public SmartCardHandler getSmartCardHandler() {
                    return sch;
                }

                @Override
                public CardReaderHandler getCardReaderHandler() {
                    return crh;
                }

                @Override
                public CardDispenserHandler getCardDispenserHandler() {
                    return null;
                }

                @Override
                public Printer getPrinter() {
                    return new PrinterAdapter(context.getPrinterQueue());
                }

                @Override
                public LockerHandler getLockerHandler() {
                    return null;
                }

                @Override
                public WebcamHandler getWebcamHandler() {
                    return null;
                }
            };
        }

        @Override
        public void openService(short serviceId, Map<String, Object> params) {
            _redirect(serviceId, params);
        }

        @Override
        public String getOffer(String fileName) {
            if (fileName == null) {
                fileName = "offer";
            }
            Locale loc = environment.getLocale();

            String res = processor.process(fileName + (loc != null ? "_" + loc.getLanguage() : "") + ".html");
            return res != null ? res : processor.process(fileName + ".html");
        }

        @Override
        public Map<String, String> getPointParams() {
            Map<String, String> res = new HashMap<String, String>();
            String params = environment.getPoint().getParams();
            if (params != null) {
                params = params.replace("<br/>", "\n");
                Properties pr = new Properties();
                try {
                    pr.load(new StringReader(params));
                    Iterator propIterator = pr.stringPropertyNames().iterator();
                    while (propIterator.hasNext()) {
                        String name = (String) propIterator.next();
                        res.put(name, pr.getProperty(name));
                    }
                } catch (IOException e) {
                    //nothing
                }
            }
            return res;
        }

        @Override
        public synchronized void getCardTrack(int i, final CardRequestListener listener) {
            try {
                if (crs == null) {
                    crs = new CardReaderService((ApplicationContext) context, AdvancedInputModule.this);
                }
                crs.run(environment, i, listener);
            } catch (Throwable e) {
                log.error(e, e);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, i18n.B.get("Provider.advanced.crs.error", locale), 10, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    @Override
                    public void dialogClosed(UserCase userCase) {
                        listener.onResult((String) null);
                    }
                });
                context.showDialog(dialog);
            }
        }

        @Override
        public void executeCardModuleTask(CardOperation co, boolean needReject, final CardModuleRequestListener listener) {
            try {
                if (cardModuleService == null) {
                    cardModuleService = new CardModuleService((ApplicationContext) context, environment, AdvancedInputModule.this);
                }
                cardModuleService.setNeedRejectCard(needReject);
                cardModuleService.setListener(listener);
                cardModuleService.run();
            } catch (Exception e) {
                log.error(e, e);
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, i18n.B.get("Provider.advanced.crs.error", locale), 10, DC.cases(1), UserCase.Ok);
                dialog.addListener(new DialogListener() {

                    @Override
                    public void dialogClosed(UserCase userCase) {
                        listener.onError(e);
                    }
                });
                context.showDialog(dialog);
            }
        }

        @Override
        public void play(String file) {
            MediaPlayer.getInstance().play(file);
        }

        @Override
        public Short getOperator(String number) {
            Integer id = FederalNumberValidator.getInstance().getProvider(number);
            return id == null ? null : id.shortValue();
        }

        @Override
        public void handleError(Exception ex) {
            log.error(ex, ex);
        }

        @Override
        public InputElement getValue(String value) {
            return EnvAttributeProcessor.getValue(value, locale, menuItem.getService());
        }

        @Override
        public AdvancedCommissionCalculator getCommissionCalculator() {
            return new AdvCommissionCalculatorImpl(environment);
        }

        @Override
        public void openUrl(String string, OpenUrlTarget out, MethodType mt, String string1, Map<String, String> map) {

        }

    }
}
