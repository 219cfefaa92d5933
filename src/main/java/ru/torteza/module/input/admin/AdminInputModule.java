/*
 * Runs a login-guarded service menu: a login form, then a tabbed admin screen whose tabs and
 * buttons depend on the logged-in user's permissions, live device and network status labels, log
 * views, and handlers for cash and coin collections, fiscal reports, updates, coffee-machine tasks
 * and process shutdown. The constructor wires the log views. _start shows the login form, and
 * CommonScreenListener authenticates and calls initTabs to build the admin screen. Status
 * callbacks store the latest values in fields that updateStates and refreshNetworkInfo redraw on
 * the Swing event thread. Longer actions are Task objects handed to the context's executor;
 * execute returns a value or the caught exception, and onResult turns that into a dialog. The
 * fields menuUser, environment and locale are set by _start and a successful login, and nearly
 * every handler reads them, so those steps must come first.
 */
package ru.torteza.module.input.admin;

import i18n.B;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Appender;
import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.DeviceSummary;
import ru.torteza.app.FrameStore;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.task.Task;
import ru.torteza.application.ContentScreenAdapterKbr;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.QueueAgentListener;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.application.collection.DenominationComparator;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.dialog.screen.ScreenPopupDialog;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.hardware.currency.Cash;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.MoneyCollection;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.hardware.device.hopper.DispenseAdapter;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperException;
import ru.torteza.hardware.device.modem.batch.ModemIniter;
import ru.torteza.hardware.device.modem.drivers.GenericModemApi;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.hardware.device.print.PrinterType;
import ru.torteza.hardware.device.print.kkm.KkmOperation;
import ru.torteza.hardware.device.print.kkm.ReportByDate;
import ru.torteza.hardware.device.print.status.PrinterStatus;
import ru.torteza.hardware.device.print.status.PrinterStatusObserver;
import ru.torteza.hardware.utils.SumFormatter;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.FieldSequence;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.selector.SelectorField;
import ru.torteza.input.model.field.selector.SelectorItem;
import ru.torteza.input.model.field.selector.StaticStore;
import ru.torteza.input.model.field.text.Keyboard;
import ru.torteza.input.model.field.text.KeyboardCase;
import ru.torteza.input.model.field.text.KeyboardType;
import ru.torteza.input.model.field.text.RegexValidator;
import ru.torteza.input.model.field.text.TextField;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.input.model.screen.description.SumScreenDescription;
import ru.torteza.input.model.screen.description.UniScreenDescription;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.BaseInputModule;
import ru.torteza.module.input.DescriptionException;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.ModuleInitException;
import ru.torteza.module.input.admin.log.LimitLinesDocumentListener;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.admin.panels.CashPanel;
import ru.torteza.module.input.admin.panels.CoffeMachinePanel;
import ru.torteza.module.input.admin.panels.KkmOnlinePanel;
import ru.torteza.module.input.admin.panels.KkmPanel;
import ru.torteza.module.input.admin.panels.LogPanel;
import ru.torteza.module.input.admin.panels.MainPanel;
import ru.torteza.module.input.admin.panels.StatesPanel;
import ru.torteza.module.input.ntscoffee.CoffeeMachineUtil;
import ru.torteza.module.input.ntscoffee.FullnessStatusTask;
import ru.torteza.module.input.ntscoffee.FullnessUpdateTask;
import ru.torteza.module.input.ntscoffee.MakeFastDrinkTask;
import ru.torteza.operation.GroupOperation;
import ru.torteza.operation.Operation;
import ru.torteza.ppp.ConnectionManager;
import ru.torteza.ppp.ManagerFactory;
import ru.torteza.ppp.OperationResult;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.connector.ConnectorException;
import ru.torteza.storage.cash.Box;
import ru.torteza.storage.cash.Store;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ResourceLoader;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.network.NetObserver;
import ru.torteza.system.util.network.RemoteStatusObserver;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.system.util.os.OsException;

public class AdminInputModule extends BaseInputModule
    implements NetObserver, RemoteStatusObserver, PrinterStatusObserver, ValidatorStatusListener, ModuleTypeListener {

    /**
     * Map key under which onFillCoinHopper passes the logged-in menu user to the opened coin
     * hopper provider.
     */
    public static final String MENU_USER_KEY = "menu-user";

    /**
     * Handler for note collections; injected through setCollectionHandlers, and its box supplies
     * the cash panel's note data.
     */
    private MoneyCollectionHandler cashCollectionHandler;
    /**
     * Handler for coin collections; its box keeper is the source of the per-nominal selector and
     * of the coins cleared from the hopper.
     */
    private MoneyCollectionHandler coinCollectionHandler;
    /**
     * Single admin screen instance; it is built once here, re-filled by initTabs after every
     * login, and re-shown by _restore.
     */
    private BaseAdminScreen adminScreen;
    private FrameMaximizer frameMaximizer;
    /**
     * User returned by a successful login; null until then, and passed to collections, reports,
     * scripts and server events.
     */
    private ServerUser menuUser;
    /**
     * Last validator status seen; null means nothing has been reported yet, which updateStates
     * draws as "-".
     */
    private ValidatorStatus validatorStatus;
    private PrinterStatus printerStatus;
    /**
     * Last remote status bit set; stored boxed so that null can mean "not yet reported".
     */
    private Integer remoteStatus;
    /**
     * Moment of the last successful network report; set only by update(false).
     */
    private Date lastConnect;
    /**
     * Consecutive failed network reports since the last success; null before any report, 0 right
     * after a success.
     */
    private Integer errCount;
    /**
     * Injected manager used only to disable note acceptance; enabling goes through
     * CashManager.getDefaultInstance instead.
     */
    private CashManager cashManager;
    /**
     * Dark green (RGB 0,127,0) used for every "ok" status label, so that it stays readable where
     * plain green would not.
     */
    private Color okColor = new Color(0, 127, 0);
    private MainPanel mainPanel;
    private StatesPanel statesPanel;
    private LogPanel logPanel;
    /**
     * One LogListener per log view whose appender was found; kept so that onChange and initTabs
     * can switch them together.
     */
    private List<LogListener> loggers;
    /**
     * Listener exposed by getQueueAgentListener; it fills the payments tab from queue snapshots.
     */
    private QueueAgentListener queueAgentListener;
    /**
     * Set by _start; the handlers read the point, menu item and locale from it, so none of them
     * may run before _start.
     */
    private Environment environment;
    private Locale locale;
    /**
     * Kept in a field because CollectionNominalScreenListener calls back into
     * onCoinMoneyCollection as its fallback.
     */
    private LocalAdminListener adminListener;

    /**
     * Builds the admin screen and its panels at once, so later callbacks can update labels before
     * any login has happened.
     */
    public AdminInputModule(ApplicationContext context) {
        super(context);

        adminScreen = new BaseAdminScreen();
        mainPanel = adminScreen.getAdminPanel().getMainPanel();
        statesPanel = adminScreen.getAdminPanel().getStatesPanel();
        logPanel = adminScreen.getAdminPanel().getLogPanel();

        // Each of the five log text areas gets its own document listener, so an insertion into any
        // one of them is seen by that listener only.
        logPanel.getNetworkLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getCashinLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getPrintLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getModemLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));
        logPanel.getUpdateLogTextArea().getDocument().addDocumentListener(new LimitLinesDocumentListener(500));

        // LinkedList is enough here: the list is only appended to here and iterated later.
        loggers = new LinkedList<LogListener>();

        // Each of the five blocks below looks up a named appender on a named log4j logger. Only
        // when that appender is a ViewAppender is a LogListener bound to the matching text area;
        // otherwise that view stays empty and no listener is added to loggers.
        Appender appender = Logger.getLogger("net").getAppender("netview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getNetworkLogTextArea());

            // With the property missing, the default true makes this false, so the listener starts
            // inactive and is only switched on by initTabs after a login.
            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));

            loggers.add(logListener);

            app.addListener(logListener);
        }
        appender = Logger.getLogger("cashin").getAppender("cashinview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getCashinLogTextArea());

            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));

            loggers.add(logListener);

            app.addListener(logListener);
        }
        appender = Logger.getLogger("print").getAppender("printview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getPrintLogTextArea());

            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));

            loggers.add(logListener);

            app.addListener(logListener);
        }
        appender = Logger.getLogger("modem").getAppender("modemview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getModemLogTextArea());

            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));

            loggers.add(logListener);

            app.addListener(logListener);
        }
        appender = Logger.getLogger("update").getAppender("updateview");
        if (appender instanceof ViewAppender) {
            ViewAppender app = (ViewAppender) appender;
            LogListener logListener = new LogListener(logPanel.getUpdateLogTextArea());

            logListener.setActive(!AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true));

            loggers.add(logListener);

            app.addListener(logListener);
        }
        // The admin listener must exist before the screen can route button presses; it is also
        // kept in adminListener for the nominal-collection fallback.
        adminListener = new LocalAdminListener();
        adminScreen.addListener(adminListener);
        // Created once here so getQueueAgentListener returns the same instance for the whole life
        // of the module.
        queueAgentListener = new LocalQueueAgentListener();
    }

    /**
     * When called with module type 1 and the loggers.admin.off property is true (its default), it
     * deactivates every active view listener. Together with initTabs this keeps the log views live
     * only while the service menu is open.
     */
    public void onChange(int moduleType) {
        if (moduleType == 1 &&
                AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {

            for (LogListener ll : loggers) {
                if (ll.isActive()) {
                    ll.setActive(false);
                }
            }
        }
    }

    /**
     * Установить обработчики операций инкассации.
     * @param cashCollectionHandler - обработчик операций для купюр.
     * @param coinCollectionHandler - обработчик операций для монет.
     */
    public void setCollectionHandlers(MoneyCollectionHandler cashCollectionHandler, MoneyCollectionHandler coinCollectionHandler) {
        // Both handlers are used without null checks in several places, such as setCashInfo in
        // initTabs, so this must be called before a login succeeds.
        this.cashCollectionHandler = cashCollectionHandler;
        this.coinCollectionHandler = coinCollectionHandler;
    }

    /**
     * Optional: every use checks for null, and without it only the frame is iconified or the
     * on-top flag is left alone.
     */
    public void setFrameMaximizer(FrameMaximizer frameMaximizer) {
        this.frameMaximizer = frameMaximizer;
    }

    /**
     * Needed only by onCashManagerControl(false); enabling does not read this field.
     */
    public void setCashManager(CashManager cashManager) {
        this.cashManager = cashManager;
    }

    /**
     * Stores the environment and locale, titles the log tabs, then builds and shows a two-field
     * login form (login, password) on the shared "letter" screen. A failure to initialise that
     * screen is rethrown as ModuleInitException, so the module does not start without its login
     * form.
     */
    @Override
    protected void _start(Environment environment, Restorable parent) throws DescriptionException, ModuleInitException {
        this.environment = environment;
        this.locale = environment.getLocale();

        // Tab indexes 0 to 4 must match the order of the five log text areas inside LogPanel;
        // adding or reordering a log tab means changing these indexes too.
        logPanel.getTabbedPane().setTitleAt(0, B.get("AdminPanel.loggerPanel.net", locale));
        logPanel.getTabbedPane().setTitleAt(1, B.get("AdminPanel.loggerPanel.cashin", locale));
        logPanel.getTabbedPane().setTitleAt(2, B.get("AdminPanel.loggerPanel.print", locale));
        logPanel.getTabbedPane().setTitleAt(3, B.get("AdminPanel.loggerPanel.modem", locale));
        logPanel.getTabbedPane().setTitleAt(4, B.get("AdminPanel.loggerPanel.update", locale));

        // One keyboard (English plus symbols, lower case) is shared by both fields; the last
        // argument is passed as null.
        Keyboard keyboard = new Keyboard(KeyboardType.Any, Arrays.asList(new String[]{"en", "symb"}), KeyboardCase.Lower, true, null);
        // \W or \w together match any single character, so the pattern asks for at least six
        // characters of any kind; with the 20-character limit below, valid input has 6 to 20
        // characters.
        RegexValidator validator = new RegexValidator(Arrays.asList(new String[]{"^(\\W|\\w){6,}"}), null);
        TextField lf = new TextField();
        lf.setId("login");
        lf.setKeyboard(keyboard);
        lf.setMaxLength(20);
        lf.setValidator(validator);
        lf.setTitle(B.get("ServiceMenu.auth.login", environment.getLocale()));
        // Applies the optional Module.admin.input.on-top property to the field; with the property
        // unset the field keeps its default.
        processOnTop(lf);
        TextField pf = new TextField();
        pf.setId("password");
        pf.setKeyboard(keyboard);
        pf.setMaxLength(20);
        pf.setSecure(true);
        pf.setValidator(validator);
        pf.setTitle(B.get("ServiceMenu.auth.password", environment.getLocale()));
        processOnTop(pf);
        // The order of the sequence is the order of input: login first, then password. The ids
        // "login" and "password" are the keys the listener later reads from the data map.
        FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{lf, pf}));
        UniScreenDescription uniScreenDescription = new UniScreenDescription("letter");
        uniScreenDescription.setSequence(fs);
        uniScreenDescription.setTitle(B.get("ServiceMenu.auth.title", environment.getLocale()));

        // The screen comes from a shared store keyed by type, so it must be re-initialised with
        // this description each time before it is shown.
        CommonScreen cs = CommonScreenStore.getScreen("letter");
        // Most ScreenInit values come from the environment (service, commission, dealer, point,
        // locale, printer error flag, allowed notes and coins, payment start date, menu item); the
        // slots this form does not need are passed null or 0 and a fresh empty map.
        ScreenInit si = new ScreenInit(environment.getMenuItem().getService(),
                environment.getMenuItem().getCommission(),
                environment.getDealer(),
                environment.getPoint(),
                new HashMap<>(),
                null, 0, 0,
                environment.getLocale(),
                null, null,
                environment.isPrinterError(),
                environment.getAllowedNotes(),
                environment.getAllowedCoins(),
                environment.getDateOfStartPayment(),
                null,
                environment.getMenuItem(), null);
        try {
            cs.init(uniScreenDescription, si);
            // A new listener per start, so a new login attempt goes through a fresh
            // CommonScreenListener.
            cs.setListener(new CommonScreenListener());
            // Wrapped in ContentScreenAdapterKbr before showing, as every form screen in this
            // class is.
            context.showScreen(new ContentScreenAdapterKbr(cs));
        } catch (InitException ex) {
            throw new ModuleInitException(ex);
        }
    }

    /**
     * Reacts to the login form: Exit and Prev both leave the module through cancel, and Next
     * checks the credentials. A failed check shows an error dialog; a successful one opens the
     * admin screen through initTabs.
     */
    private class CommonScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            if (ActionType.isExit(action)) {
                cancel(null);
            } else if (ActionType.isPrev(action)) {
                cancel(null);
            } else if (ActionType.isNext(action)) {
                InputElement login = (InputElement) data.get("login");
                InputElement pass = (InputElement) data.get("password");
                // authentication returns the user or null; the result is stored in the field at
                // once, so a failed attempt also clears any earlier user.
                menuUser = UsersUtil.authentication(login.getValue(), pass.getValue());
                // A user with a null or empty access list is treated the same as a wrong password,
                // because initTabs could show them nothing but the payments tab.
                if (menuUser == null || menuUser.getAccessList() == null || menuUser.getAccessList().isEmpty()) {

                    // The error dialog is built and shown on the Swing event thread, and its close
                    // handler posts its work there again.
                    EventQueue.invokeLater(new Runnable() {

                        public void run() {
                            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                    B.get("ServiceMenu.open.error", locale),
                                    6, DC.cases(3, locale), UserCase.Ok);
                            dialog.addListener(new DialogListener() {

                                public void dialogClosed(final UserCase userCase) {
                                    EventQueue.invokeLater(new Runnable() {

                                        public void run() {
                                            // Cancel on the error dialog leaves the module; any
                                            // other choice runs the screen's cancel callback
                                            // through ModuleHelper, letting the form be used
                                            // again.
                                            if (userCase == UserCase.Cancel) {
                                                cancel(null);
                                            } else {
                                                ModuleHelper.invoke(cancelListener);
                                            }
                                        }
                                    });
                                }
                            });
                            context.showDialog(dialog);
                        }
                    });

                } else {
                    // On success the login and full access list are written to the log, and a
                    // ServiceMenuLogin event carrying the login and FIO is sent to the server.
                    log.info("Authentification procedure passed. Open service menu");
                    log.info("User permissions: " + menuUser.getAccessList());
                    context.getServerConnector().sendEvent(
                            new Event(EventType.ServiceMenuLogin, "login=" + menuUser.getLogin() + ",fio=" + menuUser.getFio()));
                    // Status labels and network info are queued for redraw before the tabs are
                    // built, so the admin screen opens with current values.
                    updateStates();
                    refreshNetworkInfo();
                    initTabs(menuUser);
                }
            }
        }

        /**
         * Builds a popup from its description; when the factory returns no screen or init fails,
         * the caller's listener gets "Exit" with an empty map instead of an exception.
         */
        public void showPopup(ScreenDescription sd, ScreenInit si, final ScreenListener listener) {
            CommonScreen sc = ComponentFactory.getInstance().create(sd.getType(), sd.getDecor());
            if (sc == null) {
                listener.onAction("Exit", Collections.<String, Object>emptyMap(), null);
            } else {
                try {
                    sc.init(sd, si);
                    // The popup is shown as a dialog with 30 and "Exit" as arguments and the
                    // caller's listener attached.
                    context.showDialog(new ScreenPopupDialog(sc, 30, "Exit", true, listener));
                } catch (InitException ex) {
                    listener.onAction("Exit", Collections.<String, Object>emptyMap(), null);
                }
            }
        }
    }

    /**
     * Returning to this module shows the already built admin screen again without
     * re-authenticating or rebuilding the tabs.
     */
    @Override
    protected void _restore() {
        context.showScreen(adminScreen);
    }

    /**
     * This module has no sum screen; any call fails at once.
     */
    @Override
    protected SumScreenDescription _createSSD(Environment environment) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void errorEvent(String comment) {

    }

    /**
     * Redraws only when the status differs from the last one; the first call compares with null
     * and so always stores and redraws.
     */
    @Override
    public void update(ValidatorStatus status) {

        if (!status.equals(validatorStatus)) {
            validatorStatus = status;
            updateStates();
        }
    }

    /**
     * Unboxes the stored value for the comparison; the null check comes first, so the very first
     * report always stores and redraws.
     */
    public void update(int remoteStatus) {
        if (this.remoteStatus == null || this.remoteStatus != remoteStatus) {
            this.remoteStatus = remoteStatus;
            updateStates();
        }
    }

    /**
     * The device class is ignored; only a change of printer status leads to a redraw.
     */
    public void update(DeviceClass deviceClass, PrinterStatus status) {
        if (!status.equals(printerStatus)) {
            printerStatus = status;
            updateStates();
        }
    }

    /**
     * Only counts here, no redraw: refreshNetworkInfo reads errCount and lastConnect later.
     * Example: from null, failures make it 1 then 2; a success resets it to 0 and records the
     * time.
     */
    public void update(boolean netError) {
        if (!netError) {
            errCount = 0;
            lastConnect = new Date();
        } else {
            if (errCount == null) {
                errCount = 1;
            } else {
                errCount++;
            }
        }
    }

    /**
     * Rebuilds the admin screen for one user: removes every tab, re-initialises the screen for the
     * locale, then adds each tab the user may see and enables or hides its buttons by permission
     * and by the hardware present. Ends by showing the screen, so both the login and the
     * date-range report flow go through here.
     */
    private void initTabs(ServerUser user) {
        JTabbedPane pane = adminScreen.getAdminPanel().getTabbedPane();
        // Removing all tabs first makes repeated calls safe; without it each login would append
        // duplicate tabs.
        pane.removeAll();
        adminScreen.init(locale);
        // Uses both collection handlers without checks, so setCollectionHandlers must have been
        // called before any login.
        adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
        // The main tab and each of its buttons are gated separately: canShowTab decides whether
        // the tab exists, canShowButton whether each button is enabled.
        if (UsersUtil.canShowTab(user, "main")) {
            MainPanel m = adminScreen.getAdminPanel().getMainPanel();
            pane.addTab(B.get("AdminPanel.mainPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/home.png"),
                    m.getPanel());
            m.getCashMoneyCollection().setEnabled(UsersUtil.canShowButton(user, "main", "cashMoneyCollection"));
            m.getCoinMoneyCollection().setEnabled(UsersUtil.canShowButton(user, "main", "coinMoneyCollection"));
            // The nominal collection and hopper flow-down buttons reuse the coinMoneyCollection
            // permission rather than having their own.
            m.getCoinMoneyCollectionNominal().setEnabled(UsersUtil.canShowButton(user, "main", "coinMoneyCollection"));
            m.getFlowDownHopperButton().setEnabled(UsersUtil.canShowButton(user, "main", "coinMoneyCollection"));
            m.getTestPrinter().setEnabled(UsersUtil.canShowButton(user, "main", "testPrinter"));
            m.getTestNetwork().setEnabled(UsersUtil.canShowButton(user, "main", "testNetwork"));
            m.getCheckBalance().setEnabled(UsersUtil.canShowButton(user, "main", "checkBalance"));
            m.getCalibrateButton().setEnabled(UsersUtil.canShowButton(user, "main", "calibrate"));
            m.getMinimizeSoftware().setEnabled(UsersUtil.canShowButton(user, "main", "minimizeSoftware"));
            m.getRestartSoftware().setEnabled(UsersUtil.canShowButton(user, "main", "restartSoftware"));
            m.getCloseSoftware().setEnabled(UsersUtil.canShowButton(user, "main", "closeSoftware"));
            m.getRebootTerminal().setEnabled(UsersUtil.canShowButton(user, "main", "rebootTerminal"));
            m.getPoweroffTerminal().setEnabled(UsersUtil.canShowButton(user, "main", "poweroffTerminal"));
            m.getUpdateButton().setEnabled(UsersUtil.canShowButton(user, "main", "update"));
            m.getLocalUpdateButton().setEnabled(UsersUtil.canShowButton(user, "main", "localUpdate"));
            // Unload payments is enabled only when the server queue returns an operations array at
            // all, and shown only with the unloadPayments permission; refreshNetworkInfo later
            // updates the same enabled flag.
            m.getUnloadPaymentsButton().setEnabled(context.getServerConnector().getQueue().getAllOperations() != null);
            m.getUnloadPaymentsButton().setVisible(UsersUtil.canShowButton(user, "main", "unloadPayments"));
            m.getControlPanelButton().setEnabled(UsersUtil.canShowButton(user, "main", "controlPanel"));
            m.getStartConfig().setEnabled(UsersUtil.canShowButton(user, "main", "startConfig"));

            // These buttons are shown or hidden by the hardware present rather than by permission:
            // a default hopper, flow-down support, a CDM instance, a coffee machine, and the
            // AdminPanel.startGSM.enabled property (false by default).
            m.getCoinHopperButton().setVisible(Hopper.getDefaultHopper() != null);
            m.getFlowDownHopperButton().setVisible(Hopper.getDefaultHopper() != null &&
                    Hopper.getDefaultHopper().isFlowDownSupported());
            m.getDispenserCollectionButton().setVisible(Cdm.getInstance() != null);
            m.getStartCMSetupButton().setVisible(CoffeeMachineUtil.isCoffeeMachinePresent());
            m.getCoinMoneyCollectionNominal().setVisible(Hopper.getDefaultHopper() != null);
            m.getStartGSM().setVisible(AppDefaults.getInstance().getBooleanProperty("AdminPanel.startGSM.enabled", false));

            // Hidden by default; only a point attribute zreport-service-enable equal to the exact
            // string "true" shows it.
            m.getzReportService().setVisible(false);
            if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                Map<String, String> pointAttributes = environment.getPoint().getAttributes();
                if ("true".equals(pointAttributes.get("zreport-service-enable"))) {
                    m.getzReportService().setVisible(true);
                    String buttonTitle = pointAttributes.get("zreport-service-name");
                    if (StringUtils.isNotBlank(buttonTitle)) {
                        // Swing renders label text as HTML only when it starts with <html>; a
                        // title like "Service Z" becomes "<html>Service Z</html>", while a title
                        // that already contains the tag is used as given.
                        if (!buttonTitle.contains("<html>")) {
                            m.getzReportService().getTitleLabel().setText("<html>" + buttonTitle + "</html>");
                        } else {
                            m.getzReportService().getTitleLabel().setText(buttonTitle);
                        }
                    }
                }
            }
        }
        // The coffee tab depends only on the machine being present, not on any user permission.
        if (CoffeeMachineUtil.isCoffeeMachinePresent()) {
            CoffeMachinePanel m = adminScreen.getAdminPanel().getCoffeePanel();
            pane.addTab(B.get("AdminPanel.coffeMachinePanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/coffee.png"),
                    m.getPanel());
        }
        // When the property is true (its default), every view listener is switched on here after a
        // login; onChange switches them off again.
        if (AppDefaults.getInstance().getBooleanProperty("loggers.admin.off", true)) {
            for (LogListener ll : loggers) {
                if (ll != null) {
                    ll.setActive(true);
                }
            }
        }
        // The fiscal tab needs both the kkm permission and a printer of type Kkm or KkmOnline; any
        // other printer type adds no fiscal tab.
        if (UsersUtil.canShowTab(user, "kkm")) {
            if (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                KkmPanel k = adminScreen.getAdminPanel().getKkmPanel();
                pane.addTab(B.get("AdminPanel.kkmPanel.TabConstraints.tabTitle", locale),
                        ResourceLoader.getIcon("/icon/x48/cash_register.png"),
                        k.getPanel());
                k.getzReport().setEnabled(UsersUtil.canShowButton(user, "kkm", "zReport"));
                k.getxReport().setEnabled(UsersUtil.canShowButton(user, "kkm", "xReport"));
                k.getzReportMem().setEnabled(UsersUtil.canShowButton(user, "kkm", "zReportMem"));
                k.getTestSellButton().setEnabled(UsersUtil.canShowButton(user, "kkm", "testSell"));
                k.getReportByRangeButton().setEnabled(UsersUtil.canShowButton(user, "kkm", "printDateRange"));
                // The test button is shown first and then probed: the status call is made only to
                // see whether it is supported, and its result is discarded.
                k.getTestFiscalServer().setVisible(true);
                try {
                    context.getPrinterQueue().getFiscalServerStatus();
                } catch (Exception ex) {
                    // Only UnsupportedOperationException hides the button; any other failure
                    // leaves it visible so the test can still be tried.
                    if (ex instanceof UnsupportedOperationException) {
                        k.getTestFiscalServer().setVisible(false);
                    }
                }
            } else if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {
                KkmOnlinePanel k = adminScreen.getAdminPanel().getKkmOnlinePanel();
                pane.addTab(B.get("AdminPanel.kkmPanel.TabConstraints.tabTitle", locale),
                        ResourceLoader.getIcon("/icon/x48/cash_register.png"),
                        k.getPanel());
                k.getzReport().setEnabled(UsersUtil.canShowButton(user, "kkm", "zReport"));
                k.getxReport().setEnabled(UsersUtil.canShowButton(user, "kkm", "xReport"));
                k.getzReportCopy().setEnabled(UsersUtil.canShowButton(user, "kkm", "zReportMem"));
                k.getTestSellButton().setEnabled(UsersUtil.canShowButton(user, "kkm", "testSell"));
                k.getTestFiscalServer().setVisible(true);
                try {
                    context.getPrinterQueue().getFiscalServerStatus();
                } catch (UnsupportedOperationException ignore) {
                    k.getTestFiscalServer().setVisible(false);
                } catch (Exception e) {}
            }
        }
        if (Cdm.getInstance() != null) {

        }
        // Collection, log, cash and states tabs are each added only with their own tab permission.
        if (UsersUtil.canShowTab(user, "collection")) {
            pane.addTab(B.get("AdminPanel.collectionPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/edit-copy.png"),
                    adminScreen.getAdminPanel().getCollectionPanel().getPanel());
        }
        if (UsersUtil.canShowTab(user, "log")) {
            pane.addTab(B.get("AdminPanel.logPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/logs.png"),
                    adminScreen.getAdminPanel().getLogPanel());
        }
        if (UsersUtil.canShowTab(user, "cash")) {
            CashPanel c = adminScreen.getAdminPanel().getCashPanel();
            pane.addTab(B.get("AdminPanel.cashPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/cash.png"),
                    c.getPanel());
            c.getCashMoneyCollection().setEnabled(UsersUtil.canShowButton(user, "cash", "cashMoneyCollection"));
            c.getCoinMoneyCollection().setEnabled(UsersUtil.canShowButton(user, "cash", "coinMoneyCollection"));
        }
        // The payments tab is added for every logged-in user, with no permission check.
        pane.addTab(B.get("AdminPanel.paymentsPanel.TabConstraints.tabTitle", locale),
                ResourceLoader.getIcon("/icon/x48/payments.png"),
                adminScreen.getAdminPanel().getPaymentsPanel().getPanel());
        if (UsersUtil.canShowTab(user, "states")) {
            pane.addTab(B.get("AdminPanel.statesPanel.TabConstraints.tabTitle", locale),
                    ResourceLoader.getIcon("/icon/x48/hwinfo.png"),
                    adminScreen.getAdminPanel().getStatesPanel().getPanel());
        }

        // The fully built screen is shown last, after all tabs exist.
        context.showScreen(adminScreen);
    }

    /**
     * Receives the admin screen's button callbacks; each one acts with the current menuUser,
     * environment and locale, showing confirmation or result dialogs and handing longer work to
     * the task executor.
     */
    private class LocalAdminListener implements AdminListener {

        /**
         * Runs the note collection, refreshes the cash panel, then runs the optional money
         * collection script from the app's bin directory if one is configured.
         */
        public void onCashMoneyCollection() {
            if (cashCollectionHandler != null) {
                cashCollectionHandler.onMoneyCollection(menuUser);
                adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
                String moneyCollScript = SystemProp.getMoneyCollScript();
                if (moneyCollScript != null && !moneyCollScript.isEmpty()) {
                    try {
                        // The script receives four arguments in this order: point id, user id,
                        // login and password. A failure to run it is only logged and does not undo
                        // the collection.
                        OsApi.getInstance().runScript(PathUtils.getAppHome() + "/bin/" + moneyCollScript,
                                new String[] {
                                        Integer.toString(environment.getPoint().getId()),
                                        Integer.toString(menuUser.getId()),
                                        menuUser.getLogin(),
                                        menuUser.getPassword()
                                }
                        );
                    } catch (OsException ex) {
                        log.error("Cant unlock.", ex);
                    }
                }
            }
        }

        /**
         * Leaving the configurator ends the module through cancel.
         */
        @Override
        public void onExitConfigurator() {
            log.info("Вышли в главное меню");
            cancel(null);
        }

        /**
         * Collects coins, refreshes the cash panel, then, when a default hopper exists, asks where
         * to empty it.
         */
        public void onCoinMoneyCollection() {
            // The keeper reference is taken before the collection runs and is the one passed to
            // the hopper's clear below.
            final Keeper keeper = coinCollectionHandler.getBox().getKeeper();
            if (coinCollectionHandler != null) {
                coinCollectionHandler.onMoneyCollection(menuUser);
                adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
            }
            if (Hopper.getDefaultHopper() != null) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                        B.get("ServiceMenu.collection.dispense.select", locale),
                        20, DC.cases(16, locale), UserCase.Cancel);
                dialog.addListener(new DialogListener() {

                    public void dialogClosed(UserCase userCase) {
                        try {
                            // Ok clears the hopper with direction 1 ("on top" in the log); any
                            // other outcome, Cancel included, uses 0 ("on bottom").
                            if (userCase == UserCase.Ok) {
                                log.info("Dispense on top");
                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 1, keeper);
                            } else {
                                log.info("Dispense on bottom");
                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 0, keeper);
                            }
                        } catch (HopperException ex) {
                            log.error(ex, ex);
                            DialogScreen d = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                    MessageFormat.format(B.get("ServiceMenu.collection.dispense.failure", locale), ex.getMessage()),
                                    15, DC.cases(8, locale), UserCase.Ok);
                            context.showDialog(d);
                        } catch (IOException ex) {
                            log.error(ex, ex);
                        }
                    }
                });
                context.showDialog(dialog);
            }
        }

        /**
         * Collects a single coin nominal. With an empty keeper it only shows an info dialog;
         * otherwise it builds a selector of the nominals present plus an "all" item and waits for
         * CollectionNominalScreenListener.
         */
        public void onCoinMoneyCollectionNominal() {
            final Keeper keeper = coinCollectionHandler.getBox().getKeeper();
            if (keeper.getSum().isEmpty()) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                        B.get("ServiceMenu.collection.keeper.empty", locale),
                        15, DC.cases(8, locale), UserCase.Cancel);
                context.showDialog(dialog);
            } else {

                SelectorField sf = new SelectorField();
                sf.setId("nominal");
                sf.setTitle(B.get("ServiceMenu.collection.nominal.title", environment.getLocale()));
                sf.setHelp(B.get("ServiceMenu.collection.nominal.help", environment.getLocale()));
                List<SelectorItem> items = new LinkedList<SelectorItem>();
                // Only units with a positive count are offered. Each item shows the nominal's text
                // and carries its basic sum as a string value, e.g. "500" for a 500 basic-sum
                // coin; that string is what the listener parses.
                for (Map.Entry<CashUnit, Integer> e : keeper.getCashUnits().entrySet()) {
                    if (e.getValue() != null && e.getValue() > 0) {
                        items.add(new SelectorItem(e.getKey().getNominal().toString(), "" + e.getKey().getNominal().getBasicSum()));
                    }
                }
                // The "all" item carries a null value, which the listener treats as a full coin
                // collection.
                items.add(new SelectorItem(B.get("ServiceMenu.collection.nominal.all", environment.getLocale()), null));
                sf.setStore(new StaticStore(items));

                FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{sf}));
                // The selector uses the "button" decoration and the shared "selector" screen,
                // re-initialised on every use.
                UniScreenDescription uniScreenDescription = new UniScreenDescription("selector");
                uniScreenDescription.setDecor("button");
                uniScreenDescription.setSequence(fs);
                uniScreenDescription.setTitle(B.get("ServiceMenu.collection.screen.title", environment.getLocale()));

                CommonScreen cs = CommonScreenStore.getScreen("selector");
                ScreenInit si = new ScreenInit(environment.getMenuItem().getService(),
                        environment.getMenuItem().getCommission(),
                        environment.getDealer(),
                        environment.getPoint(),
                        new HashMap<>(),
                        null, 0, 0,
                        environment.getLocale(),
                        null, null,
                        environment.isPrinterError(),
                        environment.getAllowedNotes(),
                        environment.getAllowedCoins(),
                        environment.getDateOfStartPayment(),
                        null,
                        environment.getMenuItem(), null);
                try {
                    cs.init(uniScreenDescription, si);
                    cs.setListener(new CollectionNominalScreenListener());
                    context.showScreen(new ContentScreenAdapterKbr(cs));
                } catch (InitException ex) {
                    log.error(ex, ex);
                }
            }
        }

        /**
         * Hands the flow-down collection to the coin handler; nothing happens when no handler is
         * set.
         */
        public void onFlowDownCoinMoneyCollection() {
            if (coinCollectionHandler != null) {
                coinCollectionHandler.onFlowDownMoneyCollection(menuUser);
            }
        }

        /**
         * Asks for confirmation; only Ok writes the exit flag and ends the JVM.
         */
        public void onCloseSoftware() {
            log.info("Полный останов ПО. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.close.confirm", locale),
                    15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {

                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        // The _flag_servmenu exit flag is written before the exit, so it exists
                        // once the process has ended.
                        DaemonUtil.createExitFlag("_flag_servmenu");
                        log.info("Пользователь подтвердил останов ПО");
                        // The close, restart and configurator handlers differ only in the status
                        // passed to System.exit: 15 here, 0 for restart, 16 for the configurator.
                        System.exit(15);
                    } else {
                        log.info("Пользователь отменил останов ПО");
                    }
                }
            });
            context.showDialog(dialog);
        }

        /**
         * X, Z and memory Z reports each run as a ReportTask on the executor, so the screen is not
         * held while the register prints.
         */
        public void onReportX() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportX, context));
        }

        public void onReportZ() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportZ, context));
        }

        /**
         * Prints one service Z report per stored snapshot with a running total. Snapshots with
         * sums 100, 200 and 50 give documents with resultsum 100, 300 and 350, and resultcount
         * grows the same way. With no snapshots only an error dialog is shown. Any exception stops
         * the loop and is only logged.
         */
        @Override
        public void onReportZService() {
            try {
                ServiceZReportStorage storage = ServiceZReportStorage.getInstance();
                log.info("onReportZService: Всего Сервисных z-отчётов: " + storage.getSnapshots().size());
                // The snapshot list is fetched from storage for every check and index rather than
                // once.
                if (storage.getSnapshots().isEmpty()) {
                    log.info("No Snapshots of service z-report");
                    DialogScreen dlg = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            B.get("AdminPanel.zreport.empty", environment.getLocale()),
                            10, DC.cases(1, environment.getLocale()), UserCase.Ok);
                    context.showDialog(dlg);
                } else {
                    Sum historySum = new Sum(0);
                    int historyCount = 0;
                    for (int i = 0; i < storage.getSnapshots().size(); i++) {
                        ServiceZReportStorage.ServiceZReportSnapshot snap = storage.getSnapshots().get(i);
                        historySum = historySum.add(snap.getAllCurrentSum());
                        historyCount += snap.getAllCurrentCount();
                        CustomData doc = new CustomData();
                        doc.setTemplate("service-z-report");
                        doc.setCustomData(new HashMap<String, Object>());
                        // Point attributes go in first, so the fixed keys, the snapshot's own map
                        // and the totals put after them override any attribute with the same name.
                        if (environment != null && environment.getPoint() != null && environment.getPoint().getAttributes() != null) {
                            doc.getCustomData().putAll(environment.getPoint().getAttributes());
                        }
                        doc.getCustomData().put("zreportdate", snap.getCreatedDate().toString());
                        doc.getCustomData().put("user", menuUser);
                        doc.getCustomData().put("coinboxkeeper", coinCollectionHandler.getBox().getKeeper());
                        doc.getCustomData().put("cashboxkeeper", cashCollectionHandler.getBox().getKeeper());
                        doc.getCustomData().putAll(snap.toMap());
                        // Added after snap.toMap, so these totals win over any same-named snapshot
                        // keys.
                        doc.getCustomData().put("resultsum", historySum);
                        doc.getCustomData().put("resultcount", historyCount);

                        log.info("doc.getCustomData() = " + (doc != null && doc.getCustomData() != null ? doc.getCustomData().toString() : ""));
                        // Each snapshot is queued as its own document for the printer.
                        context.getPrinterQueue().printCustomDocument(doc);
                    }
                }
            } catch (Exception ex) {
                log.error(ex, ex);
            }
        }

        public void onReportZMem() {
            context.getTaskExecutor().execute(new ReportTask(KkmOperation.FormReportZMem, context));
        }

        /**
         * The copy count from the panel is handed to ReportCopyTask unchanged.
         */
        @Override
        public void onReportZCopy(int copyCount) {
            context.getTaskExecutor().execute(new ReportCopyTask(copyCount, context));
        }

        /**
         * Prints a money collection with id -1, an empty keeper and the current user as a printer
         * test.
         */
        public void onTestPrinter() {
            log.info("Тестирую принтер");
            MoneyCollection mc = new MoneyCollection(-1, new Keeper(), DeviceClass.CashAcceptor, null, menuUser);
            context.getPrinterQueue().print(mc);
        }

        /**
         * The network test, balance check, collection request, fiscal test and modem signal
         * actions each run as Tasks; the user sees their outcome in the task's onResult dialog.
         */
        public void onTestNetwork() {
            log.info("Тестирую сеть");
            context.getTaskExecutor().execute(new NetworkTest());
        }

        public void onCheckDealerBalance() {
            log.info("Проверяю баланс");
            context.getTaskExecutor().execute(new CheckBalanceTask());
        }

        public void onRequestMoneyCollections() {
            log.info("Запрашиваем инкассации с сервера");
            context.getTaskExecutor().execute(new RequestMoneyCollections());
        }

        public void onTestFiscalClient() {
            log.info("Запрашиваем инкассации с сервера");
            context.getTaskExecutor().execute(new RequestTestFiscalServer());
        }

        /**
         * Only queues a redraw of disk space, network state and queue size; it does not contact
         * the server.
         */
        public void onRefreshNetworkInfo() {
            log.info("Обновляю информацию по связи");
            refreshNetworkInfo();
        }

        public void onSignalModemUpdate() {
            log.info("Запрашиваю уровень сигнала модема");
            context.getTaskExecutor().execute(new ModemSignalTask());
        }

        /**
         * Reprints a collection chosen from the list that RequestMoneyCollections filled.
         */
        public void onPrintMoneyCollections(MoneyCollection mc) {
            log.info("Печатаю дубль инкассации: " + mc);
            context.getPrinterQueue().print(mc);
        }

        /**
         * Asks for a password before a report by date range; the password is handed to
         * ReportByDate rather than checked here.
         */
        public void onReportByRange(Date start, Date end, boolean detailed) {
            TextField pf = new TextField();
            pf.setId("password");
            pf.setKeyboard(new Keyboard(KeyboardType.Any, Arrays.asList(new String[]{"en", "symb"}), KeyboardCase.Lower, true, null));
            pf.setMaxLength(20);
            pf.setSecure(true);
            // "^.*$" accepts any input, including an empty one, so only the 20-character limit
            // applies.
            pf.setValidator(new RegexValidator(Arrays.asList(new String[]{"^.*$"}), null));
            pf.setTitle(B.get("ServiceMenu.auth.password", environment.getLocale()));
            FieldSequence fs = new FieldSequence(Arrays.asList(new IdentityField[]{pf}));
            UniScreenDescription uniScreenDescription = new UniScreenDescription("letter");
            uniScreenDescription.setSequence(fs);
            uniScreenDescription.setTitle(B.get("ServiceMenu.auth.password", environment.getLocale()));

            CommonScreen cs = CommonScreenStore.getScreen("letter");
            ScreenInit si = new ScreenInit(environment.getMenuItem().getService(),
                    environment.getMenuItem().getCommission(),
                    environment.getDealer(),
                    environment.getPoint(),
                    new HashMap<>(),
                    null, 0, 0,
                    environment.getLocale(),
                    null, null,
                    environment.isPrinterError(),
                    environment.getAllowedNotes(),
                    environment.getAllowedCoins(),
                    environment.getDateOfStartPayment(),
                    null,
                    environment.getMenuItem(), null);
            try {
                cs.init(uniScreenDescription, si);
                // The range and detail flag are carried into the listener, which starts the report
                // once the password is entered.
                cs.setListener(new ReportByRangerScreenListener(start, end, detailed));
                context.showScreen(new ContentScreenAdapterKbr(cs));
            } catch (InitException ex) {
                log.error(ex, ex);
            }
        }

        /**
         * Enabling goes through CashManager.getDefaultInstance with mostly null arguments and
         * 65535; disabling goes through the injected cashManager field.
         */
        public void onCashManagerControl(boolean enable) {
            log.info("Управляем принятием купюр: " + enable);
            if (enable) {
                CashManager.getDefaultInstance().enable(null, null, null, null, null, 65535, false);
            } else {
                cashManager.disable();
            }
        }

        /**
         * Same confirmation and flag steps as close, but the exit status is 0.
         */
        public void onRestartSoftware() {
            log.info("Закрытие ПО. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("ServiceMenu.restart.confirm", locale), 15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {

                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        DaemonUtil.createExitFlag("_flag_servmenu");
                        log.info("Пользователь подтвердил закрытие ПО");
                        System.exit(0);
                    } else {
                        log.info("Пользователь отменил закрытие ПО");
                    }
                }
            });
            context.showDialog(dialog);
        }

        /**
         * Reboot and power-off go through SafeReboot after Ok and write no exit flag.
         */
        public void onRebootTerminal() {
            log.info("Перезагрузка терминала. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("ServiceMenu.reboot.confirm", locale), 15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {

                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил перезагрузку");
                        SafeReboot.getInstance().reboot();
                    } else {
                        log.info("Пользователь отменил перезагрузку");
                    }
                }
            });
            context.showDialog(dialog);
        }

        public void onPowerOffTerminal() {
            log.info("Выключение терминала");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, B.get("ServiceMenu.poweroff.confirm", locale), 15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {

                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил выключение терминала");
                        SafeReboot.getInstance().poweroff();
                    } else {
                        log.info("Пользователь отменил выключение терминала");
                    }
                }
            });
            context.showDialog(dialog);
        }

        /**
         * The updater gets this module, the locale and the panel's progress bar; checkUpdate does
         * the rest.
         */
        public void onNetworkUpdate() {
            log.info("Check network update from menu");
            NetworkUpdater updater = new NetworkUpdater(context, AdminInputModule.this, locale, adminScreen.getAdminPanel().getProgressBar());
            updater.checkUpdate();
        }

        /**
         * Clears the frame's on-top flag while the local updater runs, so a file browser window
         * can appear over it, then sets the old value back.
         */
        public void onLocalUpdate() {
            log.info("Check local update from menu");
            // Defaults to false so that without a maximizer there is nothing to restore.
            boolean top = false;
            if (frameMaximizer != null) {
                top = frameMaximizer.isTop();
                log.info("Change \"on_top flag\" for open OS explorer. Old value=" + top + ", set value=false");
                frameMaximizer.setTop(false);
            }
            LocalUpdater updater = new LocalUpdater(context, AdminInputModule.this, locale);
            updater.checkUpdate();
            if (frameMaximizer != null) {
                log.info("Change \"on_top flag\" for open OS explorer. New value=" + top);
                frameMaximizer.setTop(top);
            }
        }

        /**
         * Starts touch calibration. On Linux it looks for the first existing of
         * app-home/bin/calib, user-home/bin/calib and user-home/xic; on Windows it runs "control
         * panel"; for any other OS, or when no tool is found or it fails to start, an error dialog
         * is shown.
         */
        public void onCalibrate() {
            if (OsDetector.current() == OsDetector.LINUX) {
                String cPath = null;
                if (new File(PathUtils.getAppHome() + "/bin/" + "calib").exists()) {
                    cPath = PathUtils.getAppHome() + "/bin/" + "calib";
                } else if (new File(SystemProp.getUserHome() + "/bin/" + "calib").exists()) {
                    cPath = SystemProp.getUserHome() + "/bin/" + "calib";
                } else if (new File(SystemProp.getUserHome() + "/" + "xic").exists()) {
                    cPath = SystemProp.getUserHome() + "/" + "xic";
                }
                // cPath stays null only when none of the three files exist.
                if (cPath != null) {
                    try {
                        Runtime.getRuntime().exec(cPath);
                    } catch (IOException ex) {
                        log.error(ex, ex);
                        DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                                B.get("Provider.admin.caliberror"), 15, DC.cases(8, locale), UserCase.Ok);
                        context.showDialog(dialog);
                    }
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            B.get("Provider.admin.nocalib"), 15, DC.cases(8, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (OsDetector.current() == OsDetector.WINDOWS) {
                try {
                    Runtime.getRuntime().exec("control panel");
                } catch (IOException ex) {
                    log.error(ex, ex);
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                            B.get("Provider.admin.caliberror"), 15, DC.cases(8, locale), UserCase.Cancel);
                    context.showDialog(dialog);
                }
            } else {
                // Reached when the OS is neither Linux nor Windows.
                log.error("Невозможно определить тип ОС");
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        B.get("Provider.admin.nocalib"), 15, DC.cases(8, locale), UserCase.Cancel);
                context.showDialog(dialog);
            }
        }

        /**
         * Ok writes the exit flag and exits with status 16; Cancel only logs.
         */
        public void onStartConfig() {
            log.info("Запускаю конфигуратор. Прошу подтверждения");
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                    B.get("ServiceMenu.configurator.confirm", locale),
                    15, DC.cases(2, locale), UserCase.Cancel);
            dialog.addListener(new DialogListener() {

                public void dialogClosed(UserCase userCase) {
                    if (userCase == UserCase.Ok) {
                        log.info("Пользователь подтвердил запуск конфигуратора");
                        DaemonUtil.createExitFlag("_flag_servmenu");
                        System.exit(16);
                    } else {
                        log.info("Пользователь отменил запуск конфигуратора");
                    }
                }
            });
            context.showDialog(dialog);
        }

        /**
         * Minimizes the application frame first so the external GSM tool is visible; a failure to
         * open it is swallowed without any message.
         */
        public void onStartGSM() {
            log.info("Запускаю измерение GSM");
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }
            // The frame is iconified even without a maximizer; the maximizer only gets told as
            // well when it is set.
            FrameStore.getFrame().setState(JFrame.ICONIFIED);
            try {
                OsApi.getInstance().openControlGSM();
            } catch (OsException ex) {
            }
        }

        /**
         * Same minimize steps before opening the OS control panel; OsException is ignored.
         */
        public void onOpenControlPanel() {
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }
            FrameStore.getFrame().setState(JFrame.ICONIFIED);
            try {
                OsApi.getInstance().openControlPanel();
            } catch (OsException ex) {
            }
        }

        public void onConnect() {

        }

        /**
         * Marks the maximizer minimized so it does not restore the frame, then iconifies the
         * frame.
         */
        public void onMinimizeSoftware() {
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }
            FrameStore.getFrame().setState(JFrame.ICONIFIED);
        }

        @Override
        public void onFillCoinHopper() {
            // Opens the coin hopper provider with a one-entry map holding the current user under
            // MENU_USER_KEY.
            AppEnvironment.getInstance().open(ProviderType.CoinHopperProvider, Collections.<String,Object>singletonMap(AdminInputModule.MENU_USER_KEY, menuUser));
        }

        /**
         * Coffee status, fullness update and fast drink each run as tasks given the context cast
         * to ApplicationContext.
         */
        @Override
        public void onPrintCoffeeFullness() {
            context.getTaskExecutor().execute(new FullnessStatusTask((ApplicationContext)context, locale, log));
        }

        @Override
        public void onUpdateCoffeeFullness() {
            context.getTaskExecutor().execute(new FullnessUpdateTask(AdminInputModule.this, (ApplicationContext)context,
                    environment));
        }

        @Override
        public void onMakeCoffeeDrink() {
            // Without a user, "-" is passed for both login and FIO so the task never gets null.
            String login = menuUser == null ? "-" : menuUser.getLogin();
            String fio = menuUser == null ? "-" : menuUser.getFio();
            context.getTaskExecutor().execute(new MakeFastDrinkTask(AdminInputModule.this, (ApplicationContext)context,
                    environment, fio, login));
        }

        @Override
        public void onSwitchCoffeeMode() {
        }

        @Override
        public void onUnloadPayments() {
            // The unloader gets the main panel's unload button and 180 along with the context,
            // this module, locale and log.
            UnloaderPayments unloader = new UnloaderPayments(context, AdminInputModule.this, locale, log,
                    mainPanel.getUnloadPaymentsButton(), 180);
            unloader.unloadPayments();
        }

        /**
         * Does nothing without a CDM instance; otherwise prints the cassette report and refills,
         * as dispenserCollection describes.
         */
        @Override
        public void onDispenserMoneyCollection() {
            if (Cdm.getInstance() != null) {
                dispenserCollection();
            }
        }

        /**
         * Minimizes the frame, then starts the coffee machine setup with the user id and login;
         * OsException is ignored. It reads menuUser without a null check, so it relies on a
         * logged-in user.
         */
        @Override
        public void onStartCMSetup() {
            if (frameMaximizer != null) {
                frameMaximizer.setMinimized(true);
            }
            FrameStore.getFrame().setState(JFrame.ICONIFIED);
            try {
                OsApi.getInstance().startCMSetup(Short.toString(menuUser.getId()), menuUser.getLogin());
            } catch (OsException ex) {
            }
        }
    }

    /**
     * Redraws disk space, network state, time since last connect and queue size on the Swing event
     * thread, reading the fields that update(boolean) maintains.
     */
    private void refreshNetworkInfo() {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Usable bytes divided by 1024*1024 gives whole megabytes; for example
                // 5,368,709,120 bytes shows 5120.
                statesPanel.getDiskSpaceLabel().setText("" + (int) (new File(PathUtils.getAppHome()).getUsableSpace() / (1024 * 1024)));
                // Three cases: no report yet shows "-", errCount 0 means the last report
                // succeeded, anything higher shows the count of failures since then.
                if (errCount == null) {
                    statesPanel.getNetworkLabel().setText("-");
                    statesPanel.getNetworkLabel().setForeground(null);
                    statesPanel.getLastConnectLabel().setText("-");
                    statesPanel.getLastConnectLabel().setForeground(null);
                } else if (errCount == 0) {
                    statesPanel.getNetworkLabel().setText(B.get("ServiceMenu.status.ok"));
                    statesPanel.getNetworkLabel().setForeground(okColor);
                    // lastConnect is always set here, since errCount becomes 0 only through
                    // update(false), which also records the time. Elapsed milliseconds divided by
                    // 60000 give whole minutes, so 150,000 ms shows 2.
                    statesPanel.getLastConnectLabel().setText("" + (new Date().getTime() - lastConnect.getTime()) / 60000);
                    statesPanel.getLastConnectLabel().setForeground(okColor);
                } else {
                    statesPanel.getNetworkLabel().setText(MessageFormat.format(B.get("ServiceMenu.status.net-error"), errCount));
                    statesPanel.getNetworkLabel().setForeground(Color.red);
                    // After failures lastConnect may still be null if no success was ever seen,
                    // hence "-".
                    if (lastConnect != null) {
                        statesPanel.getLastConnectLabel().setText("" + ((new Date().getTime() - lastConnect.getTime()) / 60000));
                    } else {
                        statesPanel.getLastConnectLabel().setText("-");
                    }
                    statesPanel.getLastConnectLabel().setForeground(Color.red);
                }
                // A null operations array counts as an empty queue and also disables the unload
                // button.
                Operation[] ops = context.getServerConnector().getQueue().getAllOperations();
                statesPanel.getQueueLabel().setText("" + (ops == null ? 0 : ops.length));

                mainPanel.getUnloadPaymentsButton().setEnabled(ops != null);

            }
        });
    }

    /**
     * Pings the server. execute returns the ping result or the ConnectorException itself, so
     * onResult can tell success from failure by type.
     */
    private class NetworkTest implements Task {

        public Object execute() {
            try {
                return context.getServerConnector().ping();
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            String text = null;
            DialogType dt;

            // A null result counts as success, just like a Date.
            if (object == null || object instanceof Date) {
                text = B.get("ServiceMenu.network-test.result", locale);
                dt = DialogType.Info;
            } else if (object instanceof Exception) {
                text = B.get("ServiceMenu.network-test.failure", locale);
                dt = DialogType.Error;
            } else {
                // Any other type of result falls back to "?" with an error icon.
                text = "?";
                dt = DialogType.Error;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        public String getMessage() {
            return B.get("Request.wait");
        }
    }

    /**
     * Fixed name that identifies this module in text and logs.
     */
    @Override
    public String toString() {
        return "AdminProvider";
    }

    /**
     * Fetches money collections from the server; any exception is returned as the result.
     */
    private class RequestMoneyCollections implements Task {

        public Object execute() {
            try {
                log.info("Запрашиваю инкассации с сервера");
                return context.getServerConnector().getCollections();
            } catch (Exception ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            // An array opens the list on the admin screen, an empty one gets an info dialog. A
            // null or non-array result that is not an exception shows nothing.
            if (object instanceof MoneyCollection[]) {
                MoneyCollection[] mcs = (MoneyCollection[]) object;
                if (mcs == null || mcs.length == 0) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            B.get("ServiceMenu.collection.notfound", locale), 15, DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                } else {
                    adminScreen.setMoneyCollections(mcs);
                }
            } else if (object instanceof Exception) {
                // The exception itself fills the message placeholder.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(B.get("ServiceMenu.collection.failure", locale), object), 15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }
    }

    /**
     * Asks the printer queue for the fiscal server status. onResult checks the specific exception
     * types before plain Exception; reversing that order would give every failure the generic
     * message.
     */
    private class RequestTestFiscalServer implements Task {

        public Object execute() {
            try {
                log.info("Запрашиваю статус фискального сервера");
                return context.getPrinterQueue().getFiscalServerStatus();
            } catch (Exception ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            if (object instanceof Integer) {
                Integer val = (Integer) object;
                // Status 0 is success; any other value is shown as a code in an info dialog, not
                // as an error.
                if (val == 0) {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            B.get("Module.print.fiscal.client.request.success", locale), 15, DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                } else {
                    DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Info,
                            MessageFormat.format(B.get("Module.print.fiscal.client.request.error", locale), val), 15, DC.cases(1, locale), UserCase.Ok);
                    context.showDialog(dialog);
                }
            } else if (object instanceof IOException) {
                // An I/O failure is reported with the "not initialised" text.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(B.get("Module.print.fiscal.client.request.failure", locale), B.get("Module.print.fiscal.client.notinit")),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof UnsupportedOperationException) {
                // An unsupported operation is reported with the "not a client" text, matching
                // initTabs, which hides the button in that case.
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(B.get("Module.print.fiscal.client.request.failure", locale), B.get("Module.print.fiscal.client.notclient")),
                        15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            } else if (object instanceof Exception) {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error,
                        MessageFormat.format(B.get("Module.print.fiscal.client.request.failure", locale), object), 15, DC.cases(1, locale), UserCase.Ok);
                context.showDialog(dialog);
            }
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }
    }

    /**
     * Asks the server for the balance tied to the logged-in user's id; a connector failure is
     * returned as the result.
     */
    private class CheckBalanceTask implements Task {

        public Object execute() {
            try {
                return context.getServerConnector().getBalance(menuUser.getId());
            } catch (ConnectorException ex) {
                return ex;
            }
        }

        public void onResult(Object object) {
            String text = null;
            DialogType dt;

            if (object instanceof Long) {
                // The Long balance is narrowed to int before SumFormatter formats it.
                text = MessageFormat.format(B.get("ServiceMenu.balans.result", locale), SumFormatter.format(((Long) object).intValue()));
                dt = DialogType.Info;
            } else if (object instanceof Exception) {
                text = MessageFormat.format(B.get("ServiceMenu.balans.failure", locale), object);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        public String getMessage() {
            return B.get("Request.wait", locale);
        }
    }

    /**
     * Reads the modem signal level. It stops all ppp connections, opens the modem port,
     * initialises the modem and reads the level, then reconnects in finally. Failures are returned
     * as short marker strings; a failed reconnect replaces any result with an Exception.
     */
    private class ModemSignalTask implements Task {

        public Object execute() {
            Configuration conf = Configuration.getInstance();
            // Without a configured modem port, it returns "serialPort" before touching any
            // connection.
            if (conf.getModemConfiguration() == null || conf.getModemConfiguration().getPort() == null) {
                log.error("Нуждаюсь в SerialPort");
                return "serialPort";
            }
            ConnectionManager manager = ManagerFactory.getInstance().getManager();
            log.info("Пытаюсь остановить ppp соединения");
            OperationResult disconnect = manager.disconnectAll();
            log.info("Результат остановки: " + disconnect);
            // If disconnecting fails it returns "disconnect" and never opens the port, so no
            // reconnect is attempted either.
            if (disconnect.isError()) {
                log.error("Не удалось остановить соединение, не запрашиваю уровень сигнала");
                return "disconnect";
            }
            // The configured port is cast to SerialPort for the modem API.
            SerialPort port = (SerialPort) conf.getModemConfiguration().getPort();
            GenericModemApi modemApi = new GenericModemApi(port);
            Object result;
            try {
                log.info("Пытаюсь получить уровень сигнала");
                modemApi.open();
                // ModemIniter runs on the opened API before the level is read.
                new ModemIniter(modemApi).process();
                result = modemApi.getSignalLevel();
            } catch (Exception ex) {
                log.error("Ошибка при взаимодействии с модемом ", ex);
                // Any modem error becomes the "modem" marker, which onResult shows as a plain
                // error.
                result = "modem";
            } finally {
                // the ppp connection is restored whatever the modem request gave
                modemApi.close();
                // The reconnect uses the configured ppp name and runs even after a modem error.
                log.info("Пытаюсь восстановить ppp соединения");
                OperationResult connect = manager.connect(conf.getPppName());
                log.info("Результат восстановления: " + connect);
                // A failed reconnect replaces even a good signal level, so onResult shows the
                // failure text instead.
                if (connect.isError()) {
                    result = new Exception();
                }
            }
            return result;
        }

        /**
         * An Integer is a signal level and is also written to the states panel and the shared
         * modem state; a String is one of the execute markers; an Exception is a failed reconnect.
         */
        public void onResult(Object object) {
            String text = null;
            DialogType dt;

            if (object instanceof Integer) {
                Integer result = (Integer) object;
                log.info("Получен уровень сигнала: " + result);
                text = B.get("Modem.Signal.Request.success", locale);
                dt = DialogType.Info;
                statesPanel.setSignalStrength(result);
                // The shared modem state is updated only when one exists, so the next updateStates
                // shows the same level.
                if (DeviceSummary.getModemState() != null) {
                    DeviceSummary.getModemState().setSignalLevel(result);
                }
            } else if (object instanceof String) {
                text = B.get("Modem.Signal.Request.error", locale);
                dt = DialogType.Error;
            } else if (object instanceof Exception) {
                text = B.get("Modem.Signal.Request.failure", locale);
                dt = DialogType.Error;
            } else {
                text = "?";
                dt = DialogType.Error;
            }
            DialogScreen dialog = ComponentFactory.getInstance().createDialog(dt, text, 15, DC.cases(1, locale), UserCase.Ok);
            context.showDialog(dialog);
        }

        public String getMessage() {
            return B.get("Modem.Signal.Request.wait");
        }
    }

    /**
     * Handles the nominal selector. A numeric value collects only that coin unit; a missing or
     * non-numeric value (the "all" item) falls back to a full coin collection. After any action
     * the admin screen is shown again.
     */
    private class CollectionNominalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(final String action, Map<String, Object> data, Runnable cancelListener) {
            // Only Next does any collecting; Exit and other actions fall straight through to
            // _restore.
            if (ActionType.isNext(action)) {
                Object obj = data.get("nominal");
                if (obj instanceof InputElement) {
                    InputElement ie = (InputElement) obj;
                    // One to five digits allows values up to 99999, so parseInt cannot overflow.
                    // The null value of the "all" item fails this test and leads to the full
                    // collection.
                    if (ie.getValue() != null && ie.getValue().matches("^\\d{1,5}$")) {
                        int nominal = Integer.parseInt(ie.getValue());
                        Keeper k = coinCollectionHandler.getBox().getKeeper();
                        // A fresh keeper holding only the chosen unit and its count; it is what
                        // the hopper is asked to clear.
                        final Keeper keeper = new Keeper();
                        CashUnit cu = null;
                        // The first unit whose basic sum equals the chosen value wins; for "500"
                        // that is the entry whose nominal has basic sum 500.
                        for (Map.Entry<CashUnit, Integer> e : k.getCashUnits().entrySet()) {
                            if (nominal == e.getKey().getNominal().getBasicSum()) {
                                cu = e.getKey();
                                keeper.addCash(e.getKey(), e.getValue());
                                break;
                            }
                        }
                        // A unit with a zero or null count gives an empty keeper, so nothing is
                        // collected and the case is only logged.
                        if (cu != null && !keeper.getSum().isEmpty()) {
                            if (coinCollectionHandler != null) {
                                // Collects just this unit and then refreshes the cash panel.
                                coinCollectionHandler.onMoneyCollection(menuUser, cu);
                                adminScreen.getAdminPanel().getCashPanel().setCashInfo(cashCollectionHandler.getBox(), coinCollectionHandler.getBox());
                            }
                            if (Hopper.getDefaultHopper() != null) {
                                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                        B.get("ServiceMenu.collection.dispense.select", locale),
                                        20, DC.cases(16, locale), UserCase.Cancel);
                                dialog.addListener(new DialogListener() {

                                    public void dialogClosed(UserCase userCase) {
                                        try {
                                            // Same direction choice as the full collection: Ok
                                            // clears with 1, anything else with 0.
                                            if (userCase == UserCase.Ok) {
                                                log.info("Dispense on top");
                                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 1, keeper);
                                            } else {
                                                log.info("Dispense on bottom");
                                                Hopper.getDefaultHopper().clear(new DispenseAdapter(false), 0, keeper);
                                            }
                                        } catch (HopperException ex) {
                                            log.error(ex, ex);
                                            DialogScreen d = ComponentFactory.getInstance().createDialog(DialogType.Question,
                                                    MessageFormat.format(B.get("ServiceMenu.collection.dispense.select", locale), ex.getMessage()),
                                                    15, DC.cases(8, locale), UserCase.Ok);
                                            context.showDialog(d);
                                        } catch (IOException ex) {
                                            log.error(ex, ex);
                                        }
                                    }
                                });
                                context.showDialog(dialog);
                            }
                        } else {
                            // Reached when no unit matches the value or its count is empty.
                            log.info("Номинал " + nominal + " отсутствует в кошельке " + k);
                        }
                    } else {
                        // A value that is not one to five digits is handled as a full coin
                        // collection.
                        adminListener.onCoinMoneyCollection();
                    }
                } else {
                    adminListener.onCoinMoneyCollection();
                }
            }
            // Runs for every action, so the selector never stays on screen after a choice or an
            // exit.
            _restore();
        }
    }

    /**
     * Turns queue snapshots into rows for the payments tab. Operations and group operations are
     * labelled as operations, money collections as collections; the rows are sorted and pushed to
     * the admin screen.
     */
    private class LocalQueueAgentListener implements QueueAgentListener {

        /**
         * Total count from the last rebuild; starts at 0, so an initially empty queue causes no
         * rebuild.
         */
        private int prevSize;

        public void onPaymentsInfo(Operation[] operations, GroupOperation[] groupOperations, MoneyCollection[] moneyCollections) {
            int size = 0;
            if (operations != null) {
                size += operations.length;
            }
            if (groupOperations != null) {
                size += groupOperations.length;
            }
            if (moneyCollections != null) {
                size += moneyCollections.length;
            }
            // Only the total count is compared. If one item leaves and another arrives between
            // calls, the total is unchanged and the table is not rebuilt.
            if (prevSize == size) {
                return;
            }
            prevSize = size;
            List<PaymentsCollectionRecord> records = new LinkedList<PaymentsCollectionRecord>();
            if (operations != null) {
                for (Operation op : operations) {
                    // Each row shows the type, the date, the "id1" view value and the income of
                    // the sum result.
                    records.add(new PaymentsCollectionRecord(B.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(), op.getViews().get("id1"), op.getSumResult().getIncome()));
                }
            }
            if (groupOperations != null) {
                for (GroupOperation op : groupOperations) {
                    records.add(new PaymentsCollectionRecord(B.get("AdminPanel.paymentsPanel.type.operation", locale),
                            op.getDate(), op.getViews().get("id1"), op.getSumResult().getIncome()));
                }
            }
            if (moneyCollections != null) {
                for (MoneyCollection mc : moneyCollections) {
                    // Collection rows have no identifier, so "-" is shown, with the keeper's total
                    // as the sum.
                    records.add(new PaymentsCollectionRecord(B.get("AdminPanel.paymentsPanel.type.collection", locale),
                            mc.getDate(), "-", mc.getKeeper().getSum()));
                }
            }
            // Sorted by the records' own natural order before display.
            Collections.sort(records);

            adminScreen.setPaymentsCollection(records.toArray(new PaymentsCollectionRecord[records.size()]));

        }
    }

    /**
     * Returns the single listener created in the constructor, for registering with the queue
     * agent.
     */
    public QueueAgentListener getQueueAgentListener() {
        return queueAgentListener;
    }

    /**
     * Runs after the password for a date-range report is entered: starts the report task, then
     * rebuilds the admin screen and returns to the fiscal tab.
     */
    private class ReportByRangerScreenListener extends ScreenAdapter {

        private Date _start;
        private Date _end;
        private boolean _detailed;

        /**
         * Start, end and detail flag are fixed when the listener is created by onReportByRange.
         */
        public ReportByRangerScreenListener(Date start, Date end, boolean detailed) {
            this._start = start;
            this._end = end;
            this._detailed = detailed;
        }

        @Override
        public void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
            // Any action that carries a password element starts the report, Exit included; without
            // one, nothing happens and the password screen stays.
            Object obj = data.get("password");
            if (obj instanceof InputElement) {
                InputElement ie = (InputElement) obj;
                // The typed password goes into ReportByDate unchecked; the report task runs on the
                // executor.
                context.getTaskExecutor().execute(new ReportByDateTask(new ReportByDate(_start, _end, _detailed, ie.getValue()), context));

                // The password screen replaced the admin screen, so states, network info and tabs
                // are rebuilt and shown again.
                updateStates();
                refreshNetworkInfo();
                initTabs(menuUser);
                // Goes back to the fiscal tab the user came from. indexOfComponent gives -1 when
                // that panel is not in the pane, and the selection is then left unchanged.
                if (UsersUtil.canShowTab(menuUser, "kkm")) {
                    AdminPanel adminPanel = adminScreen.getAdminPanel();
                    int idx = -1;
                    if (context.getPrinterQueue().getPrinterType() == PrinterType.Kkm) {
                        idx = adminPanel.getTabbedPane().indexOfComponent(adminPanel.getKkmPanel().getPanel());
                    } else if (context.getPrinterQueue().getPrinterType() == PrinterType.KkmOnline) {
                        idx = adminPanel.getTabbedPane().indexOfComponent(adminPanel.getKkmOnlinePanel().getPanel());
                    }
                    if (idx != -1) {
                        adminScreen.getAdminPanel().getTabbedPane().setSelectedIndex(idx);
                    }
                }
            }
        }
    }

    /**
     * Redraws the validator, printer, remote-lock and modem-signal labels from the stored fields,
     * on the Swing event thread because the status callbacks may arrive on other threads.
     */
    private void updateStates() {
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                // Each label shows "-" with the default color until its first report, then "ok" in
                // green or an error text in red.
                if (validatorStatus == null) {
                    statesPanel.getCashLabel().setText("-");
                    statesPanel.getCashLabel().setForeground(null);
                } else {
                    if (validatorStatus.isError()) {
                        statesPanel.getCashLabel().setText(B.get("ServiceMenu.status.error", locale));
                        statesPanel.getCashLabel().setForeground(Color.red);
                    } else {
                        statesPanel.getCashLabel().setText(B.get("ServiceMenu.status.ok", locale));
                        statesPanel.getCashLabel().setForeground(okColor);
                    }
                }
                if (printerStatus == null) {
                    statesPanel.getPrinterLabel().setText("-");
                    statesPanel.getPrinterLabel().setForeground(null);
                } else {
                    if (!printerStatus.isWork()) {
                        statesPanel.getPrinterLabel().setText(B.get("ServiceMenu.status.error", locale));
                        statesPanel.getPrinterLabel().setForeground(Color.red);
                    } else {
                        statesPanel.getPrinterLabel().setText(B.get("ServiceMenu.status.ok", locale));
                        statesPanel.getPrinterLabel().setForeground(okColor);
                    }
                }
                if (remoteStatus == null) {
                    statesPanel.getStateLabel().setText("-");
                    statesPanel.getStateLabel().setForeground(null);
                } else {
                    // Only the lowest bit is tested: any odd value, e.g. 3, shows the lock text,
                    // while 2 shows ok.
                    if ((remoteStatus & 0x01) != 0) {
                        statesPanel.getStateLabel().setText(B.get("ServiceMenu.status.lock", locale));
                        statesPanel.getStateLabel().setForeground(Color.red);
                    } else {
                        statesPanel.getStateLabel().setText(B.get("ServiceMenu.status.ok", locale));
                        statesPanel.getStateLabel().setForeground(okColor);
                    }
                }
                ModemState modemState = DeviceSummary.getModemState();
                // Without a modem state the signal bar is set to 0.
                if (modemState == null) {
                    statesPanel.setSignalStrength(0);
                } else {
                    statesPanel.setSignalStrength(modemState.getSignalLevel());
                }
            }
        });
    }

    /**
     * Applies the on-top setting from Module.admin.input.on-top to a login field; a missing or
     * empty value leaves the field unchanged.
     */
    private void processOnTop(TextField field) {
        String onTop = AppDefaults.getInstance().getProperty("Module.admin.input.on-top", null);
        if (onTop != null && !onTop.isEmpty()) {
            field.setOnTop(onTop);
        }
    }

    /**
     * Reads every CDM box, prints a "dispenser-collection" document, then resets each box and
     * refills the operable boxes of info type 3 with 100 notes each. Any exception stops the work
     * where it is and is only logged, so a failure after printing can leave some boxes reset and
     * others not.
     */
    private void dispenserCollection() {
        try {
            Store store = Cdm.getInstance().getStore();
            Box[] boxes = store.getBoxes();
            // Keyed by box id in a TreeMap, so the printed cassettes appear in id order.
            Map<Integer, Map<Denomination, Integer>> storeMap = new TreeMap<Integer, Map<Denomination, Integer>>();
            // Counts from every box of info type 4 are merged into one map under the "reject" key;
            // a denomination found in two such boxes keeps the count of the box read last.
            Map<Denomination, Integer> rejectMap = new TreeMap<Denomination, Integer>(new DenominationComparator());
            for (Box b : boxes) {
                // Boxes of info type 3 each get their own denomination map, sorted by
                // DenominationComparator.
                if (b.getBoxInfo().getType() == 3) {
                    Map<Denomination, Integer> dens = new TreeMap<Denomination, Integer>(new DenominationComparator());
                    dens.putAll(b.getCounts());
                    storeMap.put((int) b.getId(), dens);
                }
                if (b.getBoxInfo().getType() == 4) {
                    rejectMap.putAll(b.getCounts());
                }
            }
            // The document holds the box and reject maps, the current time and the menu user; it
            // is queued before any box is reset, so it shows the counts from before the
            // collection.
            CustomData doc = new CustomData();
            doc.setTemplate("dispenser-collection");
            doc.setCustomData(new HashMap<String, Object>());
            doc.getCustomData().put("store", storeMap);
            doc.getCustomData().put("reject", rejectMap);
            doc.getCustomData().put("now", new Date());
            doc.getCustomData().put("user", menuUser);
            context.getPrinterQueue().printCustomDocument(doc);
            // i counts the type-3 boxes seen so far, operable or not, and picks the refill nominal
            // by position.
            int i = 0;
            for (Box b : boxes) {
                // Every box is reset, whatever its type.
                b.reset(null, null, null);

                if (b.getBoxInfo().getType() == 3) {
                    if (b.getPhysicalBox().isOperable()) {
                        // The first type-3 box (i = 0) gets nominal 100, the second 500, the third
                        // 1000; a fourth or later one falls back to 100.
                        int nominal = 100;
                        if (i == 1) {
                            nominal = 500;
                        } else if (i == 2) {
                            nominal = 1000;
                        }
                        Denomination d = Cash.getBill(SystemProp.getCurrency(), nominal);
                        log.info("Popup box " + i + " 100");
                        // Adds 100 notes of the bill chosen for the configured currency; the log
                        // line always says 100 whatever nominal was chosen.
                        b.add(d, 100);
                    }
                    // Incremented for inoperable type-3 boxes too, so a broken first box moves the
                    // 500 nominal to the second box as usual.
                    i++;
                }
            }

        } catch (Exception e) {
            // Every failure in reading, printing or refilling ends up here and is only logged; the
            // user sees no dialog.
            log.error("Error on dispenser collection", e);
        }
    }
}
