/*
 * Boots the terminal and tears it down again. start sets the time zone, logs system and monitor
 * details, and reads and clears reboot flags into a bit mask. It applies overrides from
 * update.properties, then builds the server connector, payment queues, printer, cash and coin
 * acceptors, watchdog, scanner, hopper, fiscal and payout devices, card modules and the state
 * facade, each wired to listeners that report to the server through the client interface. The
 * frame and application context are built on the event thread, and input modules are initialised
 * after that context exists. Collected worker threads are started together before the main menu is
 * shown and a Start event is sent; stop interrupts and joins those threads and shuts down the
 * executors and frame.
 */
package ru.torteza.app;

import i18n.B;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.UIManager;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.slf4j.LoggerFactory;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.CardReaderConfiguration;
import ru.torteza.app.configuration.CdmConfiguration;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.ConfigurationException;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.app.configuration.FiscalControllerConfiguration;
import ru.torteza.app.configuration.PresentConfiguration;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.BaseApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.diagnostic.SimpleProblemNotifier;
import ru.torteza.app.messages.AppB;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.ServiceZReportStorage;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.AppStateWatcherImpl;
import ru.torteza.app.state.BaseFacadeEngine;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.app.timer.GuiControl;
import ru.torteza.app.timer.TimerThread;
import ru.torteza.application.AppDiskErrorListener;
import ru.torteza.application.AppHopperStateListener;
import ru.torteza.application.BDPNUpdater;
import ru.torteza.application.BannerUpdater;
import ru.torteza.application.BusinessDayCloser;
import ru.torteza.application.CardEmergencyEventListener;
import ru.torteza.application.CashAcceptorIdentificationListener;
import ru.torteza.application.CashAcceptorStatisticObserver;
import ru.torteza.application.CashAcceptorStatisticThread;
import ru.torteza.application.CashAcceptorStatusObserver;
import ru.torteza.application.ClickChecker;
import ru.torteza.application.CloseDayReportSender;
import ru.torteza.application.CoffeeMachineSwitchModeListener;
import ru.torteza.application.CoinAcceptorStatusObserver;
import ru.torteza.application.CommandLauncher;
import ru.torteza.application.CompatDeviceInfoListener;
import ru.torteza.application.DeviceInfoHandlingSender;
import ru.torteza.application.DeviceInfoSender;
import ru.torteza.application.DispenserStatusListener;
import ru.torteza.application.ECardSender;
import ru.torteza.application.ErrorDumpProcessor;
import ru.torteza.application.FiscalControllerCashObserver;
import ru.torteza.application.FiscalControllerStatusObserver;
import ru.torteza.application.FiscalInfoObserver;
import ru.torteza.application.FrameMaximizer;
import ru.torteza.application.HopperThrowDownThread;
import ru.torteza.application.JammInformer;
import ru.torteza.application.KkmErrorListener;
import ru.torteza.application.NetworkAddressManager;
import ru.torteza.application.NetworkInterfaceObserver;
import ru.torteza.application.NetworkObserver;
import ru.torteza.application.NetworkStatisticHandler;
import ru.torteza.application.NoPaymentsRebooter;
import ru.torteza.application.OpenFileWatcher;
import ru.torteza.application.PppWatcher;
import ru.torteza.application.PrinterInfoListener;
import ru.torteza.application.PrinterStatusObserver;
import ru.torteza.application.QueueAgent;
import ru.torteza.application.Rebooter;
import ru.torteza.application.SimplePayoutManager;
import ru.torteza.application.SystemUpdateListener;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.application.UpdateChecker;
import ru.torteza.application.UssdChecker;
import ru.torteza.application.VpnObserver;
import ru.torteza.application.ZReportChecker;
import ru.torteza.application.ZReportCloseThread;
import ru.torteza.application.ZReportServiceObserver;
import ru.torteza.application.cdm.CDMBoxStateListener;
import ru.torteza.application.cdm.CDMStatisticSender;
import ru.torteza.application.cdm.Cdm;
import ru.torteza.application.collection.EncashmentSynch;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionObserver;
import ru.torteza.application.collection.MoneyCollectionProxy;
import ru.torteza.application.disk.DiskObserver;
import ru.torteza.application.kkm.RefsKkmControl;
import ru.torteza.application.statistic.adv.AdvStatisticEnviromentListener;
import ru.torteza.application.statistic.adv.AdvStatisticStore;
import ru.torteza.application.statistic.adv.AdvStatisticThread;
import ru.torteza.application.system.PcInfoCollector;
import ru.torteza.application.system.RfRunnable;
import ru.torteza.application.tmm.Tmm;
import ru.torteza.cards.v2.module.CloseDaySchedule;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.acceptor.DriverControl;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.command.CommandStore;
import ru.torteza.date.DateStore;
import ru.torteza.ecard.TransportModule;
import ru.torteza.encashment.EncashmentStore;
import ru.torteza.gui.GuiOptions;
import ru.torteza.gui.component.BaseFrame;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.utils.Scaler;
import ru.torteza.gui.utils.ScreenUtil;
import ru.torteza.hardware.currency.Denomination;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;
import ru.torteza.hardware.device.fcontroller.FiscalControllerAdapter;
import ru.torteza.hardware.device.fcontroller.FiscalControllerFactory;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperFactory;
import ru.torteza.hardware.device.hopper.IHopper;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.kkm.leokas.LeoKkm;
import ru.torteza.hardware.device.print.queue.BasePrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueueFactory;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerFactory;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.device.scanner.v7adapter.BarcodeAdapter;
import ru.torteza.hardware.device.watchdog.EventListener;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hardware.keyboard.StandartKeyboard;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.BarcodeFactory;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.dev.cashdisp.CashDispenserDriver;
import ru.torteza.hdw.dev.cashdisp.Factory;
import ru.torteza.hdw.dev.crd.CardReader;
import ru.torteza.hdw.dev.crd.CardReaderDriver;
import ru.torteza.hdw.dev.crd.CardReaderFactory;
import ru.torteza.hdw.dev.crd.CardReaderOptions;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.hdw.dev.keyboard.VoidExtKeyboard;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.DynamicTimeoutManager;
import ru.torteza.module.PackUtility;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.card.CardModuleConfigurator;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.entry.CardBackManager;
import ru.torteza.module.entry.ChangeCancelManager;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.advanced.CardProcessorStore;
import ru.torteza.module.input.hopper.CoinHopperInputModule;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.module.input.ntscoffee.CoffeeMachineStatisticSender;
import ru.torteza.module.input.ntscoffee.CoffeeMachineUtil;
import ru.torteza.module.input.ntscoffee.EntryCashManagerSwitcher;
import ru.torteza.module.input.ntssnack.SnackMachineStatisticSender;
import ru.torteza.module.input.ntssnack.SnackMachineUtil;
import ru.torteza.module.input.runner.RunnerModule;
import ru.torteza.module.ups.UPSManager;
import ru.torteza.module.utils.managerpl.ManagerPL;
import ru.torteza.payout.PayoutFacade;
import ru.torteza.pos.TortezaPos;
import ru.torteza.pos.TortezaPosDriver;
import ru.torteza.pos.TortezaPosFactory;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.point.ServerUser;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.api.status.DeviceStatus;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.connector.ws.stub.BoxInfo;
import ru.torteza.srv.queue.Queue;
import ru.torteza.statistic.PromoStatisticStore;
import ru.torteza.storage.cash.Box;
import ru.torteza.system.util.AppTimeMarker;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.EventNotifier;
import ru.torteza.system.util.EventNotifierImpl;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.NoMessageListenerImpl;
import ru.torteza.system.util.OsDetector;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.PreloaderTask;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.UsersUtil;
import ru.torteza.system.util.fraud.FraudQueue;
import ru.torteza.system.util.fraud.FraudQueueAgent;
import ru.torteza.system.util.hwd.SerialExtractorApi;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.update.postproc.Decompressor;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Holds the devices, queues and threads that start creates, so that stop, closeFiles and the two
 * inner listener classes can reach them later. start is written to run once: it appends to the
 * shared thread list and replaces global singletons as it goes.
 */
public class TerminalApplication implements Application {

    /**
     * Lines for the startup trace go to the "start" logger; the constructor turns its additivity
     * off, so they reach only appenders attached to "start" itself and not the root logger.
     */
    private final Logger log = Logger.getLogger("start");
    private Printer printer;
    private PrinterQueue printerQueue;
    private Thread printerQueueThread;
    private PrinterStatusObserver printerStatusObserver;
    private Validator cashAcceptor;
    private Thread cashAcceptorThread;
    private CashBox cashAcceptorBox;
    private CashAcceptorStatusObserver cashAcceptorObserver;
    private Thread cashAcceptorObserverThread;
    private Validator coinAcceptor;
    private Thread coinAcceptorThread;
    private CashBox coinAcceptorBox;
    private CashBox flowDownCoinBox;
    private WatchDog watchDog;
    private NetworkObserver netObserver;
    private Thread netObserverThread;
    private JammInformer jammInformer;
    /**
     * Worker threads built during start are appended here instead of being started at once; only
     * the image preloader thread starts immediately. The loop near the end of start starts them in
     * insertion order, and stop interrupts and then joins this same list. Threads returned by
     * device drivers and the hopper flow-down thread added on the event thread land here too.
     */
    private final List<Thread> threads;
    /**
     * Assigned inside the invokeAndWait block on the event thread, so it is null until the frame
     * has been built. The barcode listener, the collection handlers and stop read it afterwards.
     */
    private ApplicationContext context;
    private BaseFrame frame;
    private ServerInterface serverInterface;
    private ClientInterface clientInterface;
    private Queue queue;
    private QueueAgent queueAgent;
    private FraudQueue fraudQueue;
    private FraudQueueAgent fraudQueueAgent;
    private BannerUpdater bannerUpdater;
    private FrameMaximizer frameMaximizer;
    private ProcessExecutor executor;
    /**
     * Each event in this list is sent to the server after the Start event, in list order.
     */
    private final List<Event> updateEvents;
    /**
     * A pool of three threads shared by every periodic task scheduled in start (update check,
     * no-payment rebooter, fiscal info, z-report check and others). It is also handed to the
     * application context, so a slow task delays the others. stop shuts it down with shutdownNow.
     */
    private ScheduledExecutorService scheduler;
    private CommandLauncher commandLauncher;
    private PppWatcher pppWatcher;
    /**
     * Cash handler works on the banknote box only, while the coin handler gets both the coin box
     * and the flow-down coin box. Both are shared with the z-report observer, the barcode
     * encashment listener and the admin module.
     */
    private MoneyCollectionHandler cashCollectionHandler;
    private MoneyCollectionHandler coinCollectionHandler;

    /**
     * Both lists exist before start runs, so stop can walk the thread list even when start failed
     * early and added nothing.
     */
    public TerminalApplication() {
        log.setAdditivity(false);
        threads = new LinkedList<Thread>();
        updateEvents = new LinkedList<Event>();
    }

    /**
     * Order matters throughout. The connector and client interface come first because almost every
     * device listener sends through them. The devices come before the state facade that observes
     * them, and the context is built before the input modules and collection handlers that need
     * it. Worker threads are started only after all of this is wired. A failure inside the outer
     * try logs the error and exits the process with status 1.
     */
    public void start() {
        log.info("Date: " + new Date());
        // Установка обработчика исключений
        UncaughtExceptionListener exceptionListener = new UncaughtExceptionListener();
        // Installed before any other thread is created, so every later thread without its own
        // handler reports uncaught failures to this listener.
        Thread.setDefaultUncaughtExceptionHandler(exceptionListener);
        // установка часового пояса
        try {
            // The time zone changes only when the point has a zone and the property
            // timezone.update.enable is true (default false). The OS receives whole hours: the raw
            // offset in milliseconds divided by 3 600 000 with integer division, so a +5:30 zone
            // gives 19 800 000 / 3 600 000 = 5. The JVM default gets the full zone. Any error is
            // logged and startup goes on.
            if (ReferenceManager.getInstance().getPoint() != null && ReferenceManager.getInstance().getPoint().getTimeZone() != null) {
                if (AppDefaults.getInstance().getBooleanProperty("timezone.update.enable", false)) {
                    log.info(ReferenceManager.getInstance().getPoint().getTimeZone());
                    log.info("Результат установки часового пояса: " + OsApi.getInstance().setTimeZone((int) (TimeZone.getTimeZone(ReferenceManager.getInstance().getPoint().getTimeZone()).getRawOffset() / 3600000)));
                    TimeZone.setDefault(TimeZone.getTimeZone(ReferenceManager.getInstance().getPoint().getTimeZone()));
                }
            }
        } catch (Throwable ex) {
            log.error(ex, ex);
        }
        B.logLocale = AppDefaults.getInstance().getLogLocale();
        log.info("Log locale: " + B.logLocale);
        log.info("System locale: " + Locale.getDefault());
        // информация о системе
        log.info("Версия ПО                   : " + DaemonVersion.version);
        log.info("Версия Java                 : " + SystemProp.getJavaVersion());
        log.info("Версия OS                   : " + SystemProp.getOSName() + " "
                + SystemProp.getOSVersion() + " " + SystemProp.getOSArch());
        log.info(B.log("split"));
        // распаковка архивов
        Decompressor.process(new File(PathUtils.getAppHome()));
        log.info(B.log("split"));
        // получение информации по мониторам
        try {
            // This whole block only logs; a failure such as having no graphics environment is
            // logged and ignored. Memory is converted by two integer divisions by 1024, so 268 435
            // 456 bytes is logged as 256 MB.
            log.info("Информация о мониторах");
            GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
            log.info("max window bounds: " + graphicsEnvironment.getMaximumWindowBounds());
            log.info("default screen device: " + graphicsEnvironment.getDefaultScreenDevice().getIDstring());
            GraphicsDevice[] gs = graphicsEnvironment.getScreenDevices();
            log.info("Всего установлено мониторов: " + gs.length);
            for (int j = 0; j < gs.length; j++) {
                log.info("  Информация о мониторе " + j);
                GraphicsDevice gd = gs[j];
                log.info("    id: " + gd.getIDstring());
                log.info("    memory available, Mb: " + (gd.getAvailableAcceleratedMemory() / 1024 / 1024));
                log.info("    bounds: " + gd.getDefaultConfiguration().getBounds());
                DisplayMode dm = gd.getDisplayMode();
                if (dm != null) {
                    log.info("  Current display mode");
                    log.info("    depth: " + dm.getBitDepth());
                    log.info("    refresh rate: " + dm.getRefreshRate());
                } else {
                    log.info("Not avaliable");
                }
            }
        } catch (Exception ex) {
            log.error(ex, ex);
        }
        log.info(B.log("split"));
        // информация о системе
        String hddSerial = null;
        // Serial and processor lookups may fail on unsupported hardware; any Throwable is
        // swallowed silently so startup never stops here.
        try {
            hddSerial = SerialExtractorApi.getInstance().getHddSerial();
            log.info("Серийный номер HDD: " + hddSerial);
            log.info("Модель процессора : " + SerialExtractorApi.getInstance().getProcessorName());
        } catch (Throwable e) {
        }
        // Проверка флагов перезагрузки
        log.info("--- Флаги перезагрузки ----------------------------");
        // Each flag that is found sets one bit of reboot: network error 1, server command 2,
        // software update 4, service menu 8, update executed 16, RPC error 32, scheduled 64,
        // software fault 128, no-payment timeout 256. Several can be set at once; network error
        // plus scheduled gives 0x41. The mask later picks the Start event cause and tells
        // NetworkObserver about a network reboot.
        int reboot = 0;
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_neterror")) {
            log.info("Перезагрузка выполнена из-за отсутствия связи");
            reboot |= 1;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_cmdreboot")) {
            log.info("Перезагрузка выполнена по комманде с сервера");
            reboot |= 1 << 1;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_sftupdate")) {
            log.info("Перезагрузка выполнена из-за обновления ПО");
            reboot |= 1 << 2;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_servmenu")) {
            log.info("Перезагрузка выполнена из сервисного меню");
            reboot |= 1 << 3;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_sftupdate_exec")) {
            log.info("Обновление ПО выполнено успешно");
            reboot |= 1 << 4;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_rpc")) {
            log.info("Перезагрузка выполнена из-за ошибки службы RPC");
            reboot |= 1 << 5;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_schedule")) {
            log.info("Перезагрузка была запланирована");
            reboot |= 1 << 6;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_sffault")) {
            log.info("Перезагрузка была из-за падния ПО");
            reboot |= 1 << 7;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_nopaytimeout")) {
            log.info("Перезагрузка была из-за падния ПО");
            reboot |= 1 << 8;
        }
        log.info("--- Флаги перезагрузки прочитаны ------------------");
        // Created before the outer try so the tasks scheduled below and the context share one
        // pool, and stop can find it even if startup aborts.
        scheduler = Executors.newScheduledThreadPool(3);
        // Everything inside this try is fatal on failure. A missing cash acceptor, printer or
        // connector configuration throws ApplicationException, which the outer catch logs before
        // calling System.exit(1).
        try {
            // Creates the data and template directories under the application home; a failure here
            // is ignored, so later file stores surface any missing-directory problem themselves.
            try {
                // создание каталогов данных
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/cash-in/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/network/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/dispenser/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/dispenser/bill/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/fiscal-controller/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/templates/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/templates/logo/");
            } catch (Exception ex) {
            }
            // время работы запуска
            long begin = System.currentTimeMillis();

            // получение данных для соединения
            Configuration conf = Configuration.getInstance();
            // The same connector configuration is fetched again further down, where a null value
            // becomes fatal; here a null simply skips the overrides.
            ConnectorConfiguration conn = conf.getDefaultConnectorConfiguration();
            // Обновление настроек из update.properties
            if (conn != null) {
                Properties p = new Properties();
                try {
                    boolean needUpdate = false;
                    // A missing or unreadable update.properties throws an IOException that the
                    // empty catch below swallows, so no override is applied and nothing is logged.
                    // When the file loads, each key changes the in-memory configuration only if it
                    // differs from the stored value, and needUpdate records whether anything
                    // changed.
                    p.load(new FileInputStream(PathUtils.getAppHome() + File.separator + "resources"
                        + File.separator + "update.properties"));
                    log.info("Файл обновления конфигурации прочитан");
                    String host = p.getProperty("server.host");
                    // A connection override needs a non-empty value that differs from the stored
                    // parameter. If server.host equals the current "server" entry, nothing changes
                    // and needUpdate stays false. The same rule applies to the http-port, port and
                    // timeout entries below.
                    if (host != null && !host.isEmpty() && !host.equals(conn.getParams().get("server"))) {
                        log.info("Меняю старый адрес сервера: " + conn.getParams().get("server") + " на новый " + host);
                        conn.getParams().put("server", host);
                        needUpdate = true;
                    }
                    String httpPort = p.getProperty("server.http-port");
                    if (httpPort != null && !httpPort.isEmpty() && !httpPort.equals(conn.getParams().get("http-port"))) {
                        log.info("Меняю старый http-порт сервера: " + conn.getParams().get("http-port") + " на новый " + httpPort);
                        conn.getParams().put("http-port", httpPort);
                        needUpdate = true;
                    }
                    String httpsPort = p.getProperty("server.https-port");
                    if (httpsPort != null && !httpsPort.isEmpty() && !httpsPort.equals(conn.getParams().get("port"))) {
                        log.info("Меняю старый https-порт сервера: " + conn.getParams().get("port") + " на новый " + httpsPort);
                        conn.getParams().put("port", httpsPort);
                        needUpdate = true;
                    }
                    String timeout = p.getProperty("connection.timeout");
                    if (timeout != null && !timeout.isEmpty() && !timeout.equals(conn.getParams().get("timeout"))) {
                        log.info("Меняю таймаут соединения: " + conn.getParams().get("timeout") + " на новый " + timeout);
                        conn.getParams().put("timeout", timeout);
                        needUpdate = true;
                    }
                    // Print overrides are looked up by device type name: for a POS printer whose
                    // type name is abc, the keys are print.abc.width, print.abc.scroll,
                    // print.abc.left and print.abc.disp.
                    DeviceClass printerClass = conf.getPrinterClass();
                    String deviceName = null;
                    if (printerClass != null) {
                        switch (printerClass) {
                            case PosPrinter:
                                deviceName = conf.getPosPrinterConfiguration().getDeviceType().getName();
                                break;
                            case FiscalPrinter:
                                deviceName = conf.getFiscalPrinterConfiguration().getDeviceType().getName();
                                break;
                        }
                        Integer w = null, scroll = null, left = null, disp = null;
                        String printWidth = p.getProperty("print." + deviceName + ".width");
                        // The value must be one to five digits, so 80 is accepted while -5, 8.5 or
                        // 123456 are ignored. The pattern is checked on the untrimmed string, so a
                        // value with surrounding spaces is also ignored.
                        if (printWidth != null && !printWidth.trim().isEmpty() && printWidth.matches("^\\d{1,5}$")) {
                            w = Integer.parseInt(printWidth.trim());
                        }
                        String printScroll = p.getProperty("print." + deviceName + ".scroll");
                        if (printScroll != null && !printScroll.trim().isEmpty() && printScroll.matches("^\\d{1,5}$")) {
                            scroll = Integer.parseInt(printScroll.trim());
                        }
                        String printLeft = p.getProperty("print." + deviceName + ".left");
                        if (printLeft != null && !printLeft.trim().isEmpty() && printLeft.matches("^\\d{1,5}$")) {
                            left = Integer.parseInt(printLeft.trim());
                        }
                        String printDisp = p.getProperty("print." + deviceName + ".disp");
                        if (printDisp != null && !printDisp.trim().isEmpty() && printDisp.matches("^\\d{1,5}$")) {
                            disp = Integer.parseInt(printDisp.trim());
                        }
                        // A POS printer takes all four values. A fiscal printer takes only width
                        // and scroll, so left and disp read for it have no effect. A value equal
                        // to the current option leaves needUpdate untouched.
                        if (w != null || scroll != null || left != null || disp != null) {
                            switch (printerClass) {
                                case PosPrinter:
                                    if (w != null && !w.equals(conf.getPosPrinterOptions().getWidth())) {
                                        conf.getPosPrinterOptions().setWidth(w);
                                        needUpdate = true;
                                    }
                                    if (scroll != null && !scroll.equals(conf.getPosPrinterOptions().getScroll())) {
                                        conf.getPosPrinterOptions().setScroll(scroll);
                                        needUpdate = true;
                                    }
                                    if (left != null && !left.equals(conf.getPosPrinterOptions().getLeftMargin())) {
                                        conf.getPosPrinterOptions().setLeftMargin(left);
                                        needUpdate = true;
                                    }
                                    if (disp != null && !disp.equals(conf.getPosPrinterOptions().getDispense())) {
                                        conf.getPosPrinterOptions().setDispense(disp);
                                        needUpdate = true;
                                    }
                                    break;
                                case FiscalPrinter:
                                    if (w != null && !w.equals(conf.getKkmOptions().getWidth())) {
                                        conf.getKkmOptions().setWidth(w);
                                        needUpdate = true;
                                    }
                                    if (scroll != null && !scroll.equals(conf.getKkmOptions().getScroll())) {
                                        conf.getKkmOptions().setScroll(scroll);
                                        needUpdate = true;
                                    }
                                    break;
                            }
                        }
                    }
                    // The configuration is written back only when something changed. If that
                    // fails, the error is logged and the run continues with the changed in-memory
                    // values.
                    if (needUpdate) {
                        log.info("Обновляю конфигурацию");
                        try {
                            conf.updateConfiguration();
                            log.info("Конфигурация успешно обновлена");
                        } catch (ConfigurationException ex) {
                            log.error("Ошибка при обновлении конфигурации", ex);
                        }
                    } else {
                        log.info("Обновление конфигурации не требуется");
                    }
                } catch (IOException ex) {
                }
            }
            log.info("Запускаю приложение");
            // получение размера экрана
            ScreenUtil.setScreenSize(conf.getScreenSize());
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            GraphicsDevice[] gs = ge.getScreenDevices();
            if (gs.length == 2) {
                if (SystemProp.isBindToDisplay00()) {
                    GraphicsDevice gd = gs[0];
                    Rectangle rec = gs[1].getDefaultConfiguration().getBounds();
                    if (rec.x == 0 && rec.y == 0) {
                        gd = gs[1];
                    }
                    ScreenUtil.setScreenSize(gd.getDefaultConfiguration().getBounds());
                } else {
                    ScreenUtil.setScreenSize(gs[0].getDefaultConfiguration().getBounds());
                }
            }
            log.info("Разрешение экрана: " + ScreenUtil.getScreenSize());
            // предзагрузка изображений
            new Thread(new ImagePreLoader(), "ImagePreLoader").start();
            // создание исполнителя процессов
            executor = new ProcessExecutor();
            // установка исполнителя процессов
            OsApi.getInstance().setExecutor(executor);
            // создание хранилища последовательности
            SequenceManager.getInstance().createManager(conf.getApplicationDir() + File.separator
                + "sequence");
            // установка локали приложения
            Locale loc = conf.getLocale();
            log.info("Устанавливаю локаль приложения: " + loc);
            // The system locale was logged earlier; from here on the JVM default is the configured
            // locale, which affects later formatting.
            Locale.setDefault(loc);
            // иницализация медиа плеера
            log.info("Инициализирую медиа плейер");
            MediaPlayer.getInstance().setDirectory(PathUtils.getAppHome() + "/sound/");
            // данные о точке и дилере
            log.info("*** Информация по точке *******************************");
            // Dealer and point are only logged; a ReferenceException is swallowed.
            try {
                log.info("Дилер: " + ReferenceManager.getInstance().getDealer());
                log.info("Точка: " + ReferenceManager.getInstance().getPoint());
            } catch (ReferenceException ex) {
            }
            // Создание хранилища команд
            log.info("*** Создаю хранителя комманд сервера ******************");
            // Commands received from the server are kept in data/commands.obj; the store is shared
            // by QueueAgent, which fills it, and CommandLauncher, which runs them.
            CommandStore commandStore = new CommandStore(conf.getApplicationDir()
                + "/data/commands.obj");
            // Создание хранилища статистики
            log.info("*** Создаю хранителя статистики ******************");
            PromoStatisticStore.getInstance(conf.getApplicationDir() + "/data/promo.obj");
            // информация о сервере
            log.info("*** Создаю коннектор **********************************");
            ConnectorConfiguration connectorConfiguration = conf.getDefaultConnectorConfiguration();
            // Without a default connector configuration the terminal cannot reach the server, so
            // startup aborts through the outer catch.
            if (connectorConfiguration == null) {
                throw new ApplicationException("Не найдена конфигурация коннектора");
            }
            // Создание очереди платежей
            log.info("Создаю очередь платежей");
            // Payments are persisted in data/queue.obj, so unsent ones survive a restart.
            queue = new Queue(conf.getApplicationDir() + "/data/queue.obj", new AppDiskErrorListener((ClientInterface) null));
            // компоненты глобального клиента и сервера
            log.info("Send system info");
            // pcInfo may be null, in which case the queue receives null system info. Monitor and
            // terminal serials are copied only when the serial store has numbers and the
            // particular serial is present.
            SystemInfo pcInfo = PcInfoCollector.getPcInfo();
            if (pcInfo != null) {
                pcInfo.setSkinVersion(ComponentFactory.getInstance().getSkinCode());
                SerialNumbersStore store = ConfigurationSN.getInstance().getStore();
                if (store.getNumbers() != null) {
                    if (store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR) != null) {
                        pcInfo.setDisplay1Serial(store.getSerial(SerialNumbersStore.Type.FIRST_MONITOR));
                    }
                    if (store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR) != null) {
                        pcInfo.setDisplay2Serial(store.getSerial(SerialNumbersStore.Type.SECOND_MONITOR));
                    }
                    if (store.getSerial(SerialNumbersStore.Type.TERMINAL) != null) {
                        pcInfo.setInvNumber(store.getSerial(SerialNumbersStore.Type.TERMINAL));
                    }
                }
                pcInfo.setHomePath(PathUtils.getAppHome());
            }
            queue.setSystemInfo(pcInfo);
            log.info("Создаю сервер-коннектор");
            ProxyConfiguration proxy = new ProxyConfiguration();
            proxy.setUseProxy(conf.isUseProxy());
            proxy.setProxyHost(conf.getProxyHost());
            proxy.setProxyPort(conf.getProxyPort());
            proxy.setAuthProxy(conf.isAuthProxy());
            proxy.setProxyUser(conf.getProxyUser());
            proxy.setProxyPassword(conf.getProxyPassword());
            log.info("Параметры proxy=" + proxy);
            // The server connector is built from the connector type, its parameters and the proxy
            // settings. clientInterface wraps it together with the payment queue, and nearly all
            // device listeners below send through clientInterface.
            serverInterface = ConnectorFactory.createConnector(connectorConfiguration.getType(), connectorConfiguration, proxy, new AppStateWatcherImpl());
            log.info("Создаю клиент-коннектор");
            clientInterface = new ClientInterface(serverInterface, queue, conf.isCashEmulator());
            log.info("Создаю отсыльщика пакетов");
            // The agent object always exists, because the admin module may attach a listener to it
            // later; its thread is queued only when packet sending is not disabled.
            queueAgent = new QueueAgent(queue, commandStore, serverInterface);
            if (SystemProp.isSkipSendPackets()) {
                log.info("Отсылка пакетов отключена");
            } else {
                Thread fraudQueueAgentThread = new Thread(queueAgent, "QueueAgentThread");
                threads.add(fraudQueueAgentThread);
            }
            
            // Fraud queueing is off unless fraud.timeout.enable is true. When it is on, the admin
            // module's queue listener is attached to the fraud agent instead of the regular one.
            if (AppDefaults.getInstance().getBooleanProperty("fraud.timeout.enable", false)) {
                fraudQueue = new FraudQueue(conf.getApplicationDir() + "/data/queue-fraud.obj", new AppDiskErrorListener((ClientInterface) null));
                fraudQueueAgent = new FraudQueueAgent(fraudQueue, clientInterface);
                Thread fraudQueueAgentThread = new Thread(fraudQueueAgent, "FraudQueueAgentThread");
                threads.add(fraudQueueAgentThread);
            }
            
            // загрузчик системы обновлений
            SystemUpdateListener sul = new SystemUpdateListener(clientInterface);
            serverInterface.addRemoteStatusObserver(sul);
            UpdateHandler uh = new UpdateHandler(sul);
            threads.add(new Thread(uh, "Updater"));
            UpdateSystem.setUpdateHandler(uh);
            if (SystemProp.isSkipUpdate()) {
                log.info("Update system disabled");
            } else {
                UpdateChecker uc = new UpdateChecker(uh);
                serverInterface.addRemoteStatusObserver(uc);
                scheduler.scheduleAtFixedRate(uc, 60, 120, TimeUnit.SECONDS);
            }
            serverInterface.addRemoteStatusObserver(new VpnObserver());
            // загрузчик баннеров
            log.info("Создаю загрузчика баннеров");
            bannerUpdater = new BannerUpdater(clientInterface);
            threads.add(new Thread(bannerUpdater, "BannerUpdater"));
            serverInterface.addBannerObserver(bannerUpdater);
            serverInterface.addRemoteStatusObserver(bannerUpdater);
            // загрузчик данных БДПН
            if (!"1".equals(AppDefaults.getInstance().getStringValue("provider.mobile.bdpn.server"))) {
                BDPNUpdater bdpnUpdater = new BDPNUpdater(clientInterface);
                threads.add(new Thread(bdpnUpdater, "BDPNUpdater"));
                serverInterface.addRemoteStatusObserver(bdpnUpdater);
            }
            // отправка данных e-card
            if (AppDefaults.getInstance().getBooleanProperty("Module.ecard.sender.enable", false)) {
                ECardSender s = new ECardSender();
                // The default period is 24 * 60 = 1440 minutes, so the sender runs 5 minutes after
                // startup and then once a day unless the property overrides it.
                Integer left = AppDefaults.getInstance().getIntegerValue("Module.ecard.sender.timeout", 24 * 60); // 24 час
                scheduler.scheduleAtFixedRate(s, 5, left, TimeUnit.MINUTES);
            }
            // перезагрузка при отсутствии платежей
            NoPaymentsRebooter npr = new NoPaymentsRebooter(clientInterface);
            // Runs every 60 seconds after an initial 60-second delay, on the shared scheduler.
            scheduler.scheduleAtFixedRate(npr, 60, 60, TimeUnit.SECONDS);
            // Менеджер сетевых адресов
            if (SystemProp.isNetworkAddrManagerEnable()) {
                log.info("Менеджер сетевых адресов включен. Выполняется раз в 5 мин");
                NetworkAddressManager nam = new NetworkAddressManager(serverInterface);
                scheduler.scheduleAtFixedRate(nam, 1, 5, TimeUnit.MINUTES);
            }
            
            // First run after 1 minute, then every 240 minutes, that is every four hours.
            scheduler.scheduleAtFixedRate(new RfRunnable(queue), 1, 240, TimeUnit.MINUTES);
            // сетевая статистика
            NetworkStatisticHandler nsh = new NetworkStatisticHandler(clientInterface);
            serverInterface.addNetObserver(nsh);
            threads.add(new Thread(nsh, "NetworkStatisticHandler"));
            // точки времени
            EventNotifier.init(new EventNotifierImpl(clientInterface, log), new AppTimeMarker());
            // создание системы печати
            log.info("*** Создаю систему печати *****************************");
            log.info("Пытаюсь создать pos-принтер");
            // With no printer class a stub printer is used. The POS and fiscal branches make
            // configuration and creation mandatory and throw, aborting startup, when either is
            // missing. A fiscal printer that is a Kkm also reports errors to the server through
            // KkmErrorListener.
            DeviceClass printerClass = conf.getPrinterClass();
            if (printerClass == null) {
                printer = PrinterFactory.createStub();
            } else {
                switch (printerClass) {
                    case PosPrinter:
                        // pos принтер
                        DeviceConfiguration cashAccCfg = conf.getPosPrinterConfiguration();
                        if (cashAccCfg != null) {
                            printer = PrinterFactory.createPosPrinterInstance(cashAccCfg.getDeviceType(), cashAccCfg.getPort(), conf.getPosPrinterOptions());
                            if (printer != null) {
                                log.info("Pos-принтер успешно создан");
                            } else {
                                throw new ApplicationException("Невозможно создать принтер " + cashAccCfg.getDeviceType() + " для " + cashAccCfg.getPort().getName());
                            }
                        } else {
                            throw new ApplicationException("Не найдены настройки pos-принтера");
                        }
                        break;
                    case FiscalPrinter:
                        // фискальный принтер
                        cashAccCfg = conf.getFiscalPrinterConfiguration();
                        if (cashAccCfg != null) {
                            printer = PrinterFactory.createFiscalPrinterInstance(cashAccCfg.getDeviceType(), cashAccCfg.getPort(), conf.isFiscalPrinterMode(), conf.getKkmOptions(), new RefsKkmControl());
                            if (printer != null) {
                                if (printer instanceof Kkm) {
                                    ((Kkm) printer).addKkmListener(new KkmErrorListener(clientInterface));
                                    log.info("Фискальный принтер успешно создан");
                                } else {
                                    log.info("Пос-принтен на базе ккм успешно создан");
                                }
                            } else {
                                throw new ApplicationException("Невозможно создать принтер " + cashAccCfg.getDeviceType() + " для " + ((SerialPort) cashAccCfg.getPort()).getName());
                            }
                        } else {
                            throw new ApplicationException("Не найдены настройки фискального принтера");
                        }
                        break;
                    case IppPrinter:
                        printer = PrinterFactory.createIppPrinter(conf.getIppPrinterName(), true, conf.getIppPrinterOptions(), AppDefaults.getInstance().getProperty("printer.ipp.render"));
                        break;
                }
            }
            log.info("Создаю очередь печати");
            // The queue wraps whichever printer was created. The status observer, the info
            // listener and, later, the state facade and admin module all subscribe to it. The
            // queue runs on its own thread from the thread list.
            printerQueue = PrinterQueueFactory.createPrinterQueue(printer, conf.getPrintHandler());
            if (printerQueue instanceof BasePrinterQueue) {
                TermEnv.setBasePrinterQueue((BasePrinterQueue) printerQueue);
            }
            log.info("Создаю удаленного слушателя статусов, реакция на датчик скорого окончания ленты: " + conf.isUsePaperNearEndSensor());
            printerStatusObserver = new PrinterStatusObserver(clientInterface, conf.isUsePaperNearEndSensor());
            log.info("Присоединяю удаленного слушателя статусов");
            printerQueue.addObserver(printerStatusObserver);
            log.info("Создаю поток обслуживания очереди печати");
            printerQueueThread = new Thread(printerQueue, "PrinterQueueThread");
            threads.add(printerQueueThread);
            log.info("Создаю слушателя данных принтера");
            printerQueue.addInfoListener(new PrinterInfoListener(clientInterface));
            log.info("Очередь печати создана. Создание системы печати завершено");
            // Besides being shared with DeviceSummaryInit, the queue is polled by
            // FiscalInfoObserver on the shared scheduler every 30 minutes after a 1-minute delay.
            DeviceSummaryInit.setPrinter(printer);
            // мониторинг фискальных данных
            scheduler.scheduleAtFixedRate(new FiscalInfoObserver(clientInterface, printerQueue), 1, 30, TimeUnit.MINUTES);
            // обработчик комманд сервера
            log.info("*** Создаю исполнителя комманд сервера ****************");
            // The modem port is passed only when a modem configuration exists; otherwise the
            // launcher gets null.
            commandLauncher = new CommandLauncher(commandStore, clientInterface, printerQueue, executor, conf.getModemConfiguration() == null ? null : (SerialPort) conf.getModemConfiguration().getPort());
            threads.add(new Thread(commandLauncher, "CommandLauncher"));
            // контроль открытых файлов
            if (OsDetector.current() == OsDetector.LINUX) {
                threads.add(new Thread(new OpenFileWatcher(), "OpenFilesWatcher"));
            }
            // таймер
            threads.add(new Thread(new TimerThread(), "TimerThread"));
            // создание системы приема наличности
            log.info("*** Создаю систему приема наличности ******************");
            log.info("  Создаю хранилище купюр");
            // Three persisted boxes are created. The coin box and the flow-down box are shared
            // with the coin collection handler and the hopper, and the banknote box is shared with
            // the cash manager, the state facade and the encashment sync.
            cashAcceptorBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/cash-acceptor.obj", DeviceClass.CashAcceptor);
            coinAcceptorBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/coin-acceptor.obj", DeviceClass.CoinAcceptor);
            flowDownCoinBox = new CashBox(conf.getApplicationDir() + "/data/cash-in/coin-flowbox.obj", DeviceClass.CoinAcceptor);
            log.info("Создаю купюроприемник");
            // The banknote acceptor is mandatory: a missing configuration or a failed creation
            // throws and stops the application. Later code uses cashAcceptor without null checks
            // because of this.
            DeviceConfiguration cashAccCfg = conf.getCashAcceptorConfiguration();
            if (cashAccCfg != null) {
                cashAcceptor = CashInFactory.createInstance(cashAccCfg.getDeviceType(), (SerialPort) cashAccCfg.getPort());
                if (cashAcceptor != null) {
                    // установка купюроприемника по умолчанию
                    CashDeviceManager.getInstance().setDefaultCashValidator(cashAcceptor);

                    log.info("Создаю поток обслуживания купюроприемника");
                    cashAcceptorThread = new Thread(cashAcceptor, "CashAcceptorThread");
                    threads.add(cashAcceptorThread);
                } else {
                    throw new ApplicationException("Невозможно создать купюроприемник " + cashAccCfg.getDeviceType());
                }
            } else {
                throw new ApplicationException("Не найдены настройки купюроприемника");
            }
            log.info("  Создаю обработчика инкассаций");
            // The one proxy created from the observer below is subscribed to both acceptors and
            // handed to EncashmentSynch, so a cassette pull on either device reaches the same
            // handlers.
            cashCollectionHandler = new MoneyCollectionHandler(cashAcceptorBox);
            coinCollectionHandler = new MoneyCollectionHandler(coinAcceptorBox, flowDownCoinBox);
            log.info("  Создаю наблюдателя за выдергиванием кассеты");
            MoneyCollectionObserver moneyCollectionObserver = new MoneyCollectionObserver(cashCollectionHandler, coinCollectionHandler);
            MoneyCollectionProxy mcProxy = new MoneyCollectionProxy(moneyCollectionObserver);
            log.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(mcProxy);
            log.info("  Создаю наблюдателя за фофрмированием ежедневного сервисного z-отчёта");
            // Runs as its own thread and uses both collection handlers to build the daily service
            // z-report.
            ZReportServiceObserver reportObserver = new ZReportServiceObserver(cashCollectionHandler, coinCollectionHandler);
            threads.add(new Thread(reportObserver, "ZReportServiceObserver"));
            log.info("  Создаю информера по зажевыванию");
            jammInformer = new JammInformer(clientInterface);
            log.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(jammInformer);
            // статистика
            log.info("Статистика:");
            log.info("  Создаю хранилище статистики");
            // Acceptor statistics are persisted in their own file. The observer collects events
            // from the acceptor, and a separate thread sends them to the server.
            StatisticStore statisticStore = new StatisticStore(conf.getApplicationDir() + "/data/cash-in/cash-acceptor-stat.obj", DeviceClass.CashAcceptor);
            log.info("  Создаю наблюдателя статистики");
            CashAcceptorStatisticObserver statisticObserver = new CashAcceptorStatisticObserver(statisticStore);
            log.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatisticObserver(statisticObserver);
            log.info("  Создаю поток обслуживания статистики");
            Thread statisticThread = new Thread(new CashAcceptorStatisticThread(statisticStore, clientInterface), "CashAcceptorStatisticThread");
            threads.add(statisticThread);
            // внешняя статистика
            log.info("  Создаю хранилище adv статистики");
            AdvStatisticStore ass = new AdvStatisticStore(conf.getApplicationDir() + "/data/adv-stat.obj");
            AppEnvironment.getInstance().addListener(new AdvStatisticEnviromentListener(ass));
            log.info("  Создаю поток обслуживания adv статистики");
            Thread advStatisticThread = new Thread(new AdvStatisticThread(ass, clientInterface), "AdvStatisticThread");
            threads.add(advStatisticThread);
            log.info("Создаю менеджер наличности");
            // Manages the banknote and coin boxes. Its permit listener records a ProgramReject
            // event in the acceptor statistics each time the cash manager fires it.
            CashManager.setDefaultInstance(new BaseCashManager(cashAcceptorBox, coinAcceptorBox,
                new BaseCashManager.PermitListener() {

                    @Override
                    public void onPermit() {
                        statisticObserver.notify(ru.torteza.hardware.device.cashin.validator.statistics.Event.ProgramReject);
                    }
                }
            ));
            // мониторинг
            log.info("Мониторинг:");
            log.info("  Создаю наблюдателя статусов валидатора");
            cashAcceptorObserver = new CashAcceptorStatusObserver(clientInterface, cashAcceptor);
            log.info("  Создаю обслуживающий поток");
            cashAcceptorObserverThread = new Thread(cashAcceptorObserver, "CashAcceptorObserverThread");
            threads.add(cashAcceptorObserverThread);
            // идентификация
            log.info("Идентификация:");
            log.info("  Создаю наблюдателя инициализаций");
            CashAcceptorIdentificationListener acceptorSnListener = new CashAcceptorIdentificationListener(clientInterface, cashAcceptor);
            log.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatusObserver(acceptorSnListener);
            log.info("Добавляю купюроприемник к менеджеру наличности");
            CashManager.getDefaultInstance().addCashDevice(cashAcceptor);
            log.info("Добавляю наблюдателя статусов купюроприемника к менеджеру наличности");
            CashManager.getDefaultInstance().addCashDevice(cashAcceptorObserver);
            // создание монетоприемника
            log.info("Создаю монетоприемник");
            log.info("Учет купюр:");
            log.info("  Создаю обработчика инкассаций");
            // The coin acceptor is optional. A missing configuration or a failed creation only
            // logs, leaving coinAcceptor null, and later code checks for null before using it.
            DeviceConfiguration<SerialPort> coinAccCfg = conf.getCoinAcceptorConfiguration();
            if (coinAccCfg != null) {
                // логгер для просмотра
                createLogger("coin", "coin", "cashinview");
                coinAcceptor = CashInFactory.createInstance(coinAccCfg.getDeviceType(), coinAccCfg.getPort());
                if (coinAcceptor != null) {
                    log.info("Создаю поток обслуживания монетоприемника");
                    coinAcceptorThread = new Thread(coinAcceptor, "CoinAcceptorThread");
                    threads.add(coinAcceptorThread);
                    log.info("  Создаю наблюдателя за выдергиванием кассеты");
                    log.info("  Подключаю его к монетоприемнику");
                    coinAcceptor.addStatusObserver(mcProxy);
                    log.info("  Создаю наблюдателя статусов");
                    CoinAcceptorStatusObserver caso = new CoinAcceptorStatusObserver(clientInterface);
                    log.info("  Подключаю его к монетоприемнику");
                    coinAcceptor.addStatusObserver(caso);
                    // идентификация
                    log.info("Идентификация:");
                    log.info("  Создаю наблюдателя инициализаций");
                    CashAcceptorIdentificationListener coinAcceptorSnListener = new CashAcceptorIdentificationListener(clientInterface,
                        coinAcceptor);
                    log.info("  Подключаю наблюдателя к монетоприемнику");
                    coinAcceptor.addStatusObserver(coinAcceptorSnListener);
                    // подключаем к менеджеру наличности
                    CashManager.getDefaultInstance().addCashDevice(coinAcceptor);
                    CashDeviceManager.getInstance().setDefaultCoinValidator(coinAcceptor);
                } else {
                    log.error("Ошибка при создании монетоприеника");
                }
            } else {
                log.info("Монетоприемник отсутсвует");
            }
            log.info("Система приема денежных средств создана");
            // контроль сети
            log.info("*** Создаю систему мониторинга сети *******************");
            // The observer is told whether the last reboot was caused by a lost network, which is
            // bit 1 of the reboot mask.
            netObserver = new NetworkObserver((reboot & 1) > 0);
            netObserverThread = new Thread(netObserver, "NetObserverThread");
            threads.add(netObserverThread);
            serverInterface.addNetObserver(netObserver);
            // сторожевой таймер
            DeviceConfiguration<SerialPort> wdogCfg = conf.getWatchDogConfiguration();
            if (wdogCfg == null) {
                log.info("Не найдена секция настройки сторожевого таймера. Пробую найти таймеры на шине USB");
                watchDog = WatchDogFactory.createInstance();
            } else {
                log.info("Тип сторожевого таймера: " + wdogCfg.getDeviceType());
                log.info("Параметры сторожевого таймера: " + conf.getWatchDogSettings());
                watchDog = WatchDogFactory.createInstance(wdogCfg.getDeviceType(),
                    wdogCfg.getPort(), conf.getWatchDogSettings());
                watchDog.addEventListener(new EventListener() {

                    @Override
                    public void onEvent(EventListener.EventPair event) {
                        clientInterface.sendEvent(new Event(EventType.Warning,
                            event.getChannel().toString() + " is " + event.getType().toString()));
                        log.info(event.getChannel().toString() + " is " + event.getType().toString());
                    }
                });
            }
            // The network observer receives the watchdog only when one was found; otherwise only
            // an error is logged.
            if (watchDog != null) {
                clientInterface.send(watchDog.getInfo());
                log.info("Сторожевой таймер найден: " + watchDog.getInfo());
                log.info("Подписываюсь на прослушку событий");
                netObserver.setWatchDog(watchDog);
            } else {
                log.error("Сторожевой таймер не обнаружен");
            }
            // сканер штрихкода
            DeviceInfoSender dis = new DeviceInfoSender(clientInterface);
            BarcodeScannerType bst = conf.getBarcodeScannerType();
            log.info("Try to create barcode scanner: " + bst);
            // Each scanner type has its own factory call. Serial and keyboard-event scanners need
            // a device configuration, and only the serial scanner and the smart-card driver add
            // threads. Whatever the type, a stub is installed when no scanner was set, so the
            // addListener call below always has a scanner.
            if (bst == BarcodeScannerType.Serial) {
                DeviceConfiguration deviceConfiguration = conf.getBarcodeScannerConfiguration();
                if (deviceConfiguration != null) {
                    BaseBarcodeScanner bbs = BarcodeScannerFactory.createSerialScanner(
                        deviceConfiguration.getDeviceType(), (SerialPort) deviceConfiguration.getPort(), new BarcodeScannerOptions(), dis);
                    if (bbs != null) {
                        threads.add(new Thread(bbs, "BarcodeScanner"));
                        BarcodeScanner.setScanner(bbs);
                    }
                }
            } else if (bst == BarcodeScannerType.Keyboard) {
                BarcodeScanner.setScanner(BarcodeScannerFactory.createKeyboardScanner(new BarcodeScannerOptions(), dis));
            } else if (bst == BarcodeScannerType.SmartCard) {
                BarcodeScannerDriver bsd = BarcodeFactory.createDriver("pcsc", new SerialPort("stub"), new BarOptions(), LoggerFactory.getLogger("barcode"));
                bsd.getBarcodeScanner().addDeviceInfoListener(new CompatDeviceInfoListener(clientInterface));
                threads.addAll(bsd.getThreads());
                BarcodeScanner.setScanner(new BarcodeAdapter(bsd.getBarcodeScanner()));
            }else if(bst == BarcodeScannerType.KeyboardEvent){
                DeviceConfiguration  deviceConfiguration = conf.getBarcodeScannerConfiguration();
                if(deviceConfiguration != null){
                    BarcodeScanner.setScanner(BarcodeScannerFactory.createKeyboardEventScanner(deviceConfiguration.getDeviceType(), (SerialPort) deviceConfiguration.getPort(), dis));
                }
            }
            if(BarcodeScanner.getScanner()==null){
                BarcodeScanner.setScanner(BarcodeScannerFactory.createScannerStub((DeviceInfoListener)null));
            }
            BarcodeScanner.getScanner().addListener(new LocalBarcodeScannerListener());
            // создание хоппера
            DeviceConfiguration deviceConfiguration = conf.getCoinHopperConfiguration();
            if (deviceConfiguration != null) {
                log.info("Тип хоппера: " + deviceConfiguration.getDeviceType());
                BaseHopper baseHopper = HopperFactory.createInstance(deviceConfiguration.getDeviceType(),
                    (SerialPort) deviceConfiguration.getPort(), coinAcceptorBox, flowDownCoinBox, new SimplePayoutManager(), new DeviceInfoSender(clientInterface),
                    new AppHopperStateListener(clientInterface));
                if (baseHopper != null) {
                    threads.add(new Thread(baseHopper, "HopperThread"));
                    log.info("Хоппер успешно создан");
                    Hopper.setDefaultHopper(baseHopper);
                } else {
                    log.info("Невозможно создать хоппер");
                }
            } else if (coinAcceptor instanceof IHopper) {
                log.info("Установлен монетоприемник-хоппер");
                Hopper.setDefaultHopper((IHopper) coinAcceptor);
            }
            // создание фискального контроллера
            log.info("Создаю фискальный контроллер");
            // The fiscal controller is optional. Once created, it is published through TermEnv,
            // its info is sent to the server, its threads are queued, and both acceptors report
            // cash to it through FiscalControllerCashObserver.
            FiscalControllerConfiguration fcc = conf.getFiscalControllerConfiguration();
            if (fcc != null) {
                log.info("  Тип фискального контроллера: " + fcc.getDeviceType());
                createLogger("fcontroller", "add/fcontroller", Level.INFO);
                FiscalControllerAdapter fiscalController = FiscalControllerFactory.CreateFiscalController(fcc.getDeviceType(), fcc.getSerialNo());
                if (fiscalController != null) {
                    TermEnv.setFiscalController(fiscalController);
                    clientInterface.send(fiscalController.getInfo());
                    threads.addAll(fiscalController.getThreads());
                    log.info("  фискальный контроллер успешно создан");
                    if (cashAcceptor != null) {
                        cashAcceptor.addCashObserver(new FiscalControllerCashObserver());
                    }
                    if (coinAcceptor != null) {
                        coinAcceptor.addCashObserver(new FiscalControllerCashObserver());
                    }
                } else {
                    log.info("  Невозможно создать фискальный контроллер");
                }
            } else {
                log.info("  Фискальный контроллер не обнаружен");
            }
            // создание E-card
            String MPPKPath = conf.getMppkPath();
            // The transport module is loaded only when a path is configured. Any Throwable,
            // including linkage errors, is logged as module unavailable and startup continues.
            if (MPPKPath != null) {
                Logger l = createLogger("tmm", "add/tmm");
                try {
                    log.info("Подключаем транспортный модуль");
                    log.info("Путь до MPPK: " + MPPKPath);
                    Tmm.setInstance(new TransportModule(MPPKPath, l));
                } catch (Throwable ex) {
                    log.info("E-Card module is not available");
                }
            }
            // создание cdm
            CdmConfiguration cdmCfg = conf.getCdmConfiguration();
            // Any exception while building the cash dispenser is logged and startup continues
            // without it. On success the dispenser sends its status, device info and one box
            // record per box and denomination.
            if (cdmCfg != null) {
                log.info("Cash dispenser type: " + cdmCfg.getType());
                org.slf4j.Logger cdmLog = LoggerFactory.getLogger("cdm");
                try {
                    CashDispenserDriver cdd = Factory.createBill(cdmCfg.getType().getName().toLowerCase(),
                        cdmCfg.getPort(), new File(conf.getApplicationDir(), "/data/dispenser/bill/").getAbsolutePath(), cdmLog);
                    PayoutFacade.registerDevice(cdd.getCashOutModule());
                    Cdm.setInstance(cdd.getCashOutModule());
                    cdd.getCashOutModule()
                        .getStore()
                        .addListener(new CDMStatisticSender(clientInterface,
                                cdd.getCashOutModule().getStore()));
                    cdd.addBoxStateListener(new CDMBoxStateListener(clientInterface));
                    // подключение слушателей
                    DeviceInfoHandlingSender cddListener = new DeviceInfoHandlingSender(clientInterface);
                    cdd.addDeviceInfoListener(cddListener);
                    cdd.addStateListener(cddListener);
                    cdd.addDeviceProblemListener(cddListener);
                    threads.addAll(cdd.getThreads());
                    PayoutFacade.registerDevice(cdd.getCashOutModule());
                    log.info("Cash dispenser type created successfully, add info");
                    // устройство
                    DeviceStatus ds = new DeviceStatus((short) DeviceClass.CashDispenser.getCode(), 0);
                    clientInterface.sendStatus(ds);
                    DeviceInfo di = new DeviceInfo(cdmCfg.getType());
                    di.setPort(cdmCfg.getPort().getName());
                    clientInterface.send(di);
                    // кассеты
                    for (Box b : cdd.getCashOutModule().getStore()
                            .getBoxes()) {
                        if (b.getCounts() != null) {
                            for (Map.Entry<Denomination, Integer> d : b.getCounts()
                                    .entrySet()) {
                                BoxInfo bi = new BoxInfo();
                                bi.setBoxNumber(b.getId());
                                bi.setCurrency(d.getKey()
                                        .getCurrency());
                                bi.setNominal((short) d.getKey()
                                        .getNominal());
                                bi.setCapacity(b.getBoxInfo().getCapacity());
                                bi.setDeviceClass(DeviceClass.CashDispenser.getCode());
                                bi.setDeviceType(cdmCfg.getType().getName());
                                bi.setDeviceNumber((short) 0);
                                clientInterface.sendDispenserBoxInfo(bi);
                            }
                        }
                    }
                } catch (Exception ex) {
                    log.error("Error on create cash dispenser driver", ex);
                }
            }
            // проверка и асинхронное создание кофейной машины
            if (CoffeeMachineUtil.isCoffeeMachinePresent()) {
                createLogger("coffee-machine", "add/coffee-machine");
                Logger l = Logger.getLogger("coffee-machine");
                l.info("create logger succ");
                threads.add(new Thread(new CoffeeMachineStatisticSender(clientInterface), "CoffeeMachineStatisticSender"));
            }
            // проверка и асинхронное создание snack машины
            if (SnackMachineUtil.isSnackMachinePresent()) {
                createLogger("snack-machine", "add/snack-machine");
                Logger l = Logger.getLogger("snack-machine");
                l.info("create logger succ");
                threads.add(new Thread(new SnackMachineStatisticSender(clientInterface), "SnackMachineStatisticSender"));
            }
            // модуль выдачи подарков
            PresentConfiguration pc = conf.getPresentConfiguration();
            // Only the NetworkModule type builds a dispenser, and a null result is still stored as
            // the instance. Any other type logs its details and creates nothing.
            if (pc != null) {
                log.info("Модуль выдачи подарков");
                log.info("Тип: " + pc.getType() + ", драйвер: " + pc.getDriver());
                if ("NetworkModule".equalsIgnoreCase(pc.getType())) {
                    // устройство реализуется в виде сервиса по сети
                    ru.torteza.hardware.device.present.Dispenser dispenser = ru.torteza.hardware.device.present.Factory.createNetwork(pc.getDriver(), pc.getOptions(), pc.getNetworkOptions(), new DispenserStatusListener(clientInterface), dis);
                    Dispenser.setInstance(dispenser);
                    if (dispenser != null) {
                        log.info("Модуль выдачи подарков создан.");
                        threads.add(new Thread(dispenser, "PresentDispencer"));
                    }
                }
            } else {
                log.info("Модуль выдачи подарков отсуствует");
            }
            // создание терминала оплаты по картам
            try {
                Dispenser dispenser = null;
                // The card module is optional. A NoClassDefFoundError means its classes are not on
                // the classpath and is logged as unavailable, while any other Throwable is logged
                // as an error. In both cases startup continues.
                CardModuleConfigurator cmc = new CardModuleConfigurator(new File(PathUtils.getAppHome()), log);
                cmc.start(new DeviceInfoHandlingSender(clientInterface), new DeviceInfoHandlingSender(clientInterface), new CardEmergencyEventListener(clientInterface));
                log.info("Модуль по работе с банковскими картами: " + cmc.getManager());
                threads.addAll(cmc.getThreads());
                CardModuleStore.getInstance().setManager(cmc.getManager());
                CardModuleStore.getInstance().setCardReaderOnly(cmc.isCardReaderOnly());
                // Scheduler block
                CloseDaySchedule closeDaySchedule = cmc.getManager().getCloseDaySchedule();
                // The close-day scheduler starts only when the card manager provides a schedule.
                if (closeDaySchedule != null) {
                    new BusinessDayCloser(closeDaySchedule, Logger.getLogger("cardmodule")).startScheduler();
                    log.info("Closeday scheduler thread started");
                } else {
                    log.info("Schedule of closeday tasks is not available");
                }
            } catch (NoClassDefFoundError ex) {
                log.info("BankCard module is not available");
            } catch (Throwable ex) {
                log.error("Can't create card-module", ex);
            }
            // если картридер не был инициализирован v2 модулем карт
            if (CardProcessorStore.getInstance().getCardReader() == null) {
               
                if (conf.getCardReaderConfiguration() != null) {
                    try {
                        CardReaderConfiguration<Port> c = conf.getCardReaderConfiguration();
                        org.slf4j.Logger logger = LoggerFactory.getLogger("cardreader");
                        Port port = c.getPort();
                        CardReaderDriver drv = null;
                        if (port instanceof UsbPort) {
                            drv = CardReaderFactory.createHIDDriver(c.getName(), c.getVendor(),
                                c.getProduct(), c.getSerialNo(), new CardReaderOptions(), logger);
                        } else if (port instanceof SerialPort) {
                            drv = CardReaderFactory.createDriver(conf.getCardReaderConfiguration().getName(), (SerialPort) conf.getCardReaderConfiguration().getPort(), logger);
                        }
                        log.info("Driver create successfully and contains " + drv.getThreads().size() + " thread(s)");
                        CardReader dev = drv.getCardReader();
                        dev.addDeviceInfoListener(new CompatDeviceInfoListener(clientInterface));
                        dev.addStateListener(new DeviceInfoHandlingSender(clientInterface));
                        CardProcessorStore.getInstance().setCardReader(dev);
                        threads.addAll(drv.getThreads());
                    } catch (Throwable ex) {
                        log.error(ex);
                    }
                }
                
            }
            // создание pos-устройства
            log.info("Try to create POS terminal device");
            File confFile = PathUtils.getFilePath("/resources/dev/pos/config.properties");
            // The POS terminal is built only when its config file exists and is readable. Its
            // automatic close-day reports go to the server, and creation errors are logged with
            // the exception class and message.
            if (confFile.exists() && confFile.canRead()) {
                try {
                    createLogger("ru.torteza.pos", "card/pos");
                    TortezaPosDriver drv = TortezaPosFactory.create(confFile, 
                        PathUtils.getFilePath("/data/pos/"));
                    log.info("Driver create successfully and contains " + drv.getThreads().size() + " thread(s)");
                    TortezaPos dev = drv.getTortezaPos();
                    dev.getBusinessDayModule().addAutoCloseDayListener(
                        CloseDayReportSender.create(clientInterface, PathUtils.getFilePath("/data/pos/" +
                            drv.getTortezaPos().getDeviceId().getType())));
                    TermEnv.setPos(dev);
                    dev.addDeviceInfoListener(new CompatDeviceInfoListener(clientInterface));
                    dev.addStateListener(new DeviceInfoHandlingSender(clientInterface));
                    threads.addAll(drv.getThreads());
                } catch (Exception ex){
                    log.error("POS terminal creating error, reason: " +
                        ex.getClass().getCanonicalName() + " -> " + ex.getMessage());
                }
            }
            // создание доп клавиатуры
            if (AppDefaults.getInstance().getBooleanProperty("keyboard.input.enable", false)) {
                // Installed only when keyboard.input.enable is true; the check below makes sure
                // ExtKeyboard always has an instance, falling back to VoidExtKeyboard.
                ExtKeyboard.setInstance(new StandartKeyboard());
            }
            if (ExtKeyboard.getInstance() == null) {
                ExtKeyboard.setInstance(new VoidExtKeyboard());
            }
            // создание поток контроля ppp
            log.info("Необходимость контроля ppp-содинения: " + conf.isPppUse());
            // With PPP in use, a watcher thread is queued, and the context later subscribes it to
            // module changes. Without PPP, the server is told at once that a network connection is
            // used.
            if (conf.isPppUse()) {
                log.info("Запускаю поток контроля ppp-соединения");
                pppWatcher = new PppWatcher(conf.getPppName());
                threads.add(new Thread(pppWatcher, "PppWatcher"));
            } else {
                log.info("Оповещаю сервер об использовании сетевого подключения");
                clientInterface.sendModemState(new ModemState((Integer) null, 0, new Operator(1, ""), (String) null, (String) null, (String) null));
            }
            // получение баланса и уровня сигнала
            log.info("Необходимость запроса баланса и уровня сигнала: " + conf.isUssdCheck());
            // The balance and signal checker needs a modem configuration, a modem port and the
            // USSD flag all set; it keeps its last-run data in data/ussd.obj.
            if (conf.getModemConfiguration() != null && conf.getModemConfiguration().getPort() != null && conf.isUssdCheck()) {
                log.info("Запускаю поток запроса информации о модеме и баланса");
                createLogger("modem", "add/modem", "modemview");
                threads.add(new Thread(new UssdChecker(clientInterface, new DateStore(conf.getApplicationDir() + "/data/ussd.obj"), conf.getUssdRequest(), (SerialPort) conf.getModemConfiguration().getPort(), conf.isUssdCheck()), "ModemBalanceChecker"));
            }
            // мониторинг сетевых интерфейсов
            log.info("Запускаю наблюдателя сетевых интерфейсов:");
            threads.add(new Thread(new NetworkInterfaceObserver(clientInterface), "NetworkInterfaceChecker"));
            // создание сервиса контроля устройств
            log.info("************* Запуск основного приложения *************");
            log.info("Создаю локального слушателя статусов оборудования");
            // The facade receives local status changes from the cash manager, both acceptors, the
            // printer queue, the connector and, if present, the fiscal controller. It has to exist
            // before the frame, because its listeners are handed to EncashmentSynch, the z-report
            // thread and the UPS manager.
            BaseFacadeEngine stateFacade = new BaseFacadeEngine(queue, cashAcceptorBox, coinAcceptorBox, clientInterface);
            StateFacade.setEngine(stateFacade);
            // подключение
            CashManager.getDefaultInstance().addFraudListener(stateFacade.getFraudListener());
            cashAcceptor.addStatusObserver(stateFacade.getCashAcceptorListener());
            if (coinAcceptor != null) {
                coinAcceptor.addStatusObserver(stateFacade.getCoinAcceptorListener());
            }
            printerQueue.addObserver(stateFacade.getPrinterListener());
            serverInterface.addRemoteStatusObserver(stateFacade.getNetworkObserver());
            serverInterface.addNetObserver(stateFacade.getNetworkErrorObserver());
            // рендеринг
            if (conf.getRendering() != null) {
                GuiOptions.setRendering(conf.getRendering());
            }
            if (TermEnv.getFiscalController() != null) {
                TermEnv.getFiscalController().addListener(stateFacade.getfControllerListener());
                TermEnv.getFiscalController().addListener(new FiscalControllerStatusObserver(clientInterface));
            }
            // таймаут пользователя
            TimeoutManager.setInstance(new DynamicTimeoutManager());
            log.info("************* Проверяю наличие сессионных данных ********************");
            // A non-empty keeper means money was inserted in a session the previous run did not
            // finish. The branches are tried in order, so a payment already queued with payback
            // type 4 goes to the second branch, not the fourth. The keeper is cleared afterwards
            // in every branch.
            Keeper kp = Session.getInstance().getCurrentKeeper();
            if (kp != null && !kp.getSum().isEmpty()) {
                Pack pack = Session.getInstance().getPack();
                log.info("Обнаружен излишек " + kp);
                PackUtility.printPack("Последние данные", pack);
                // The payment is already queued and there is no pack, or its payback type is 1 or
                // 2, so nothing is sent.
                if(Session.getInstance().isPaymentAddedToQueue() && (pack == null || pack.getPaybackType()==1 || pack.getPaybackType()==2)){
                    log.info("Платеж был помещен в очередь платежей, не генерируем отмененый платеж");
                } else if(Session.getInstance().isPaymentAddedToQueue() && pack != null && pack.getPaybackType()!=0) {
                    log.info("Платеж был помещен в очередь платежей, но осталась сдача. Генерируем платеж на сдачу");
                    PaymentHelper.sendFaultPayment(clientInterface, false);
                } else if (Session.getInstance().isOnlinePaymentStart() && Session.getInstance().getLastPayment() != null ) {
                    log.info("Онлайн платёж был прерван при получении ответа сервера. Генерируем платеж для повторного проведения"
                            + "(в случае ошибки сервера, если первый платёж в успехе, то операция отменится) и операцию на сдачу(если она осталась)");
                    PaymentHelper.sendFaultOnlinePayment(clientInterface);
                } else if (pack != null && pack.getPaybackType() == 4) {
                    log.info("Обрыв процесса оплаты после проведения онлайн платежа, до зачисления сдачи. "
                            + "Генерируем сдачный платеж");
                    PaymentHelper.preparePackToDefferedPayback();
                    PaymentHelper.sendFaultPayment(clientInterface, true);
                } else {
                    ServiceZReportStorage.getInstance().getCurrentSnapshot().addZCashSum(Session.getInstance().getCurrentKeeper());
                    log.info("Генерируем отмененный платеж");
                    PaymentHelper.sendFaultPayment(clientInterface, true);
                }
                Session.getInstance().setCurrentKeeper(null);
            }
            log.info("*** Создаю главный фрейм ******************************");
            // основные данные приложения
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    // создание фрейма
                    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
                    GraphicsDevice[] gs = ge.getScreenDevices();
                    // One monitor gives a plain frame. Two or more monitors repeat the earlier
                    // screen choice (the monitor at 0,0 with bind-to-display-00, otherwise gs[0])
                    // and bind the frame to that device's configuration.
                    if (gs.length == 1) {
                        log.info("Одномониторная конфигурация, создаю простой фрейм");
                        frame = new BaseFrame();
                    } else {
                        if (SystemProp.isBindToDisplay00()) {
                            log.info("Двумониторная конфигурация, создаю фрейм с привязкой к монитору c координатами 0,0");
                            GraphicsDevice gd = gs[0];
                            Rectangle rec = gs[1].getDefaultConfiguration().getBounds();
                            if (rec.x == 0 && rec.y == 0) {
                                gd = gs[1];
                            }
                            log.info("Координаты: " + gd.getDefaultConfiguration().getBounds());
                            ScreenUtil.setScreenSize(gd.getDefaultConfiguration().getBounds());
                            frame = new BaseFrame(gd.getDefaultConfiguration());
                        } else {
                            log.info("Двумониторная конфигурация, создаю фрейм с привязкой к монитору 0");
                            log.info("Координаты: " + gs[0].getDefaultConfiguration().getBounds());
                            ScreenUtil.setScreenSize(gs[0].getDefaultConfiguration().getBounds());
                            frame = new BaseFrame(gs[0].getDefaultConfiguration());
                        }
                    }
                    FrameStore.setFrame(frame);
                    // drivercontrol
                    DriverControl control = cashAcceptor.getDriverControl();
                    if (control != null) {
                        frame.addKeyListener(new GuiControl(control));
                    }
                    // scaler
                    UIManager.put("ScrollBar.width", Scaler.x(45));

                    // контекст приложения
                    log.info("*** Создаю контекст приложения ************************");
                    // курсор мышки
                    if (Configuration.getInstance().getShowCursor() == null || Configuration.getInstance().getShowCursor() == false) {
                        // Unless showCursor is explicitly true, the mouse pointer is replaced by a
                        // transparent 3x3 ARGB image, which hides it.
                        frame.setCursor(frame.getToolkit().createCustomCursor(new BufferedImage(3, 3, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "null"));
                    }
                    // The context receives the printer queue, the client interface, the fraud
                    // queue (null when disabled), the jamming informer, the watchdog (possibly
                    // null) and the shared scheduler. The command launcher and PPP watcher then
                    // subscribe to module changes.
                    context = new BaseApplicationContext(printerQueue, clientInterface, fraudQueue, jammInformer,
                            watchDog, scheduler);
                    context.getModuleStore().addListener(commandLauncher);
                    if (pppWatcher != null) {
                        context.getModuleStore().addListener(pppWatcher);
                    }
                    // хоппер пересыпание монет
                    if (Hopper.getDefaultHopper() != null) {
                        // The flow-down thread is queued from the event thread only when the
                        // default hopper supports moving coins to the flow-down box; it still
                        // starts with the others in the loop below.
                        if (Hopper.getDefaultHopper().isFlowDownSupported()) {
                            threads.add(new Thread(new HopperThrowDownThread(context, coinAcceptorBox),
                                "HopperFrowDownThread"));
                        }
                    }
                }
            });
            // Reads the encashments the server recorded so they are logged. EncashmentSynch then
            // matches them against both boxes using the context, the facade's state listener and
            // the shared collection proxy.
            log.info("Прочитаны серверные инкассации: " + Arrays.toString(EncashmentStore.getInstance().getEncashments()));
            log.info("*** Создаю обработчик серверных инкассаций ************");
            EncashmentSynch encSynch = new EncashmentSynch(cashAcceptorBox, coinAcceptorBox, context,
                stateFacade.getAddStateListener(), mcProxy);
            threads.add(new Thread(encSynch, "EncashmentSynch"));
            // условно запускаем слушателя кофе машины
            if(CoffeeMachineUtil.isCoffeeMachinePresent()){
                // Coffee-machine mode switches run on the context's own executor, which stop shuts
                // down. The cash-manager switcher also listens for module changes.
                CoffeeMachineSwitchModeListener cmsml = new CoffeeMachineSwitchModeListener(((BaseApplicationContext)context).getContextExecutor());
                context.getModuleStore().addListener(cmsml);
                context.getModuleStore().addListener(new EntryCashManagerSwitcher(context));
            }
            // условно запускаем слушателя модуля карт
            try{
                // When the card module is initialised, a pending reversal is run first, then a
                // CardBackManager listens for module changes. Any failure here is swallowed.
                if (CardModuleStore.getInstance().isInit()) {
                    if(CardModuleStore.getInstance().isNeedReverse()){
                        CardModuleStore.getInstance().reverse();
                    }
                    context.getModuleStore().addListener(new CardBackManager(context));
                }
            } catch(Throwable ex){}
            // Ежедневные отчёты
            TermEnv.setzReportCloseThread((ZReportCloseThread) null);
            // Only a LeoKkm printer gets the z-report close thread and a checker that runs 10
            // minutes after startup and then every 240 minutes; for other printers TermEnv keeps a
            // null thread.
            if (printer instanceof LeoKkm) {
                createLogger("zrep", "add/zrep", "zrepview");
                ZReportCloseThread zrct = new ZReportCloseThread((LeoKkm) printer, context, stateFacade.getAddStateListener());
                TermEnv.setzReportCloseThread(zrct);
                scheduler.scheduleAtFixedRate(new ZReportChecker(context.getModuleStore()), 10, 240, TimeUnit.MINUTES);
                threads.add(new Thread(zrct, "ZReportCloseThread"));
            }
            // источник бесперебойного питания
            UPSManager upsManager = UPSManager.getInstance();
            // The UPS manager reports to the state facade, receives the context and runs as a
            // worker thread.
            upsManager.addListener(stateFacade.getUpsListener());
            upsManager.setContext(context);
            threads.add(new Thread(upsManager, "UPSManager"));
            // поток поддержки главного фрейма
            frameMaximizer = new FrameMaximizer(frame);
            // Only an explicit false turns off keeping the frame on top; a null setting keeps the
            // maximizer's default.
            if (conf.getOnTop() != null && !conf.getOnTop()) {
                // отключен on-top для клиента
                frameMaximizer.setTop(false);
            }
            threads.add(new Thread(frameMaximizer, "FrameMaximizer"));
            // ManagerPL is both a module-change listener and a worker thread.
            ManagerPL managerPL = ManagerPL.getInstance();
            context.getModuleStore().addListener(managerPL);
            threads.add(new Thread(managerPL, "ManagerPL"));

            // Установка настроечных объектов для колекторов инкассаций
            moneyCollectionObserver.setContext((BaseApplicationContext) context);
            // These setters must run now that context exists; the acceptor threads that trigger
            // collection events are started only in the loop below, after this point.
            moneyCollectionObserver.setFacadeListener(stateFacade.getCashAcceptorListener());
            cashCollectionHandler.setApplicationContext(context);
            coinCollectionHandler.setApplicationContext(context);
            // Простой уведомитель
            ProblemNotifier.setDefaultNotifier(new SimpleProblemNotifier(context));
            // обработчик отсутствующих сообщений
            B.setNoMessageListener(new NoMessageListenerImpl());
            /*
                 * Инициализация входных модулей должна выполниться ПОСЛЕ
                 * инициализации контекста
             */
            InputModuleFactory.init(context);
            // Обработчик администраторской программы
            log.info("Подключаю слушатель инкассаций в сервисное меню");
            // Collection handlers, the frame maximizer and many status sources are attached to the
            // admin module. Its queue-agent listener goes to the fraud agent when fraud queueing
            // is on, otherwise to the regular agent.
            InputModule sp = InputModuleFactory.getModule(ProviderType.AdminProvider);
            if (sp != null && sp instanceof AdminInputModule) {
                AdminInputModule ap = (AdminInputModule) sp;
                ap.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
                ap.setFrameMaximizer(frameMaximizer);
                cashAcceptor.addStatusObserver(ap);
                printerQueue.addObserver(ap);
                serverInterface.addRemoteStatusObserver(ap);
                serverInterface.addNetObserver(ap);
                context.getModuleStore().addListener(ap);
                // подключаем listener ошибок отсылки
                if (fraudQueueAgent != null) {
                    fraudQueueAgent.addAgentListener(ap.getQueueAgentListener());
                } else {
                    queueAgent.addAgentListener(ap.getQueueAgentListener());
                }
            }
            // модуль запуска внешних процессов
            InputModule rm = InputModuleFactory.getModule(ProviderType.RunExternal);
            // The external-process runner receives the frame maximizer, so it can be adjusted
            // while another program runs.
            if (rm != null && rm instanceof RunnerModule) {
                RunnerModule ap = (RunnerModule) rm;
                ap.setFrameMaximizer(frameMaximizer);
            }
            // установка монетного хранилища для hopper
            if (Hopper.getDefaultHopper() != null) {
                // The coin hopper input module gets the coin box only when a default hopper
                // exists.
                sp = InputModuleFactory.getModule(ProviderType.CoinHopperProvider);
                if (sp != null && sp instanceof CoinHopperInputModule) {
                    CoinHopperInputModule chim = (CoinHopperInputModule) sp;
                    chim.setCoinBox(coinAcceptorBox);
                }
            }
            // Startup time is whole seconds by integer division, so 12 750 ms is reported as 12.
            // The resolution comes from the toolkit and can differ from the size chosen through
            // ScreenUtil.
            int startTime = (int) ((System.currentTimeMillis() - begin) / 1000);
            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            String res = (int) dim.getWidth() + "x" + (int) dim.getHeight();
            log.info("Время запуска приложения: " + startTime + " c");
            log.info("Информация об окружении: ");
            log.info("  Версия ПО                   : " + DaemonVersion.version);
            log.info("  Версия Java                 : " + SystemProp.getJavaVersion());
            log.info("  Версия OS                   : " + SystemProp.getOSName() + " "
                + SystemProp.getOSVersion() + " " + SystemProp.getOSArch());
            log.info("  Домашняя директория         : " + conf.getApplicationDir());
            log.info("  Разрешение экрана           : " + res);
            // обработчик места на диске
            threads.add(new Thread(new DiskObserver(clientInterface), "DiskObserver"));
            // ребутер
            threads.add(new Thread(new Rebooter(stateFacade.getDisplayStateLIstener()), "Rebooter"));
            // обработчик ошибок
            threads.add(new Thread(new ErrorDumpProcessor(clientInterface), "ErrorDumpProcessor"));
            // The click checker is the one optional thread in this final group; the disk observer,
            // rebooter, error dump processor and change cancel manager are always queued.
            if (!SystemProp.isClickCheckerDisable()) {
                threads.add(new Thread(new ClickChecker(), "ClickChecker"));
            }
            // менеджер отмены сдачи
            threads.add(new Thread(new ChangeCancelManager(clientInterface, (BaseApplicationContext) context), "ChangeCancelManager"));

            // запуск потоков
            log.info("*** Запускаю потоки ***********************************");
            // Every queued thread starts here, in the order it was added; nothing in the list runs
            // before this loop.
            for (Thread t : threads) {
                log.info("Запускаю: " + t.getName());
                t.start();
            }

            log.info("Запускаю приложение");
            try {
                // Showing the frame and opening the main menu are queued for the event thread;
                // with ADMIN as the start module, the admin screen opens right after.
                EventQueue.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        frame.setVisible(true);
                        context.toMainMenu();
                        if ("ADMIN".equals(SystemProp.getStartModule())) {
                            AppEnvironment.getInstance().open(ProviderType.AdminProvider);
                        }
                    }
                });
                // No Start event is sent after a scheduled reboot (bit 6, value 64). Otherwise the
                // cause text is looked up by the mask in hex: network error plus server command
                // gives 3, so the key is start.3.
                if ((reboot & (1 << 6)) == 0) {
                    clientInterface.sendEvent(new Event(EventType.Start, "cause=" + AppB.get("start." + Integer.toHexString(reboot))
                        + ", app.st=" + startTime));
                }
                for (Event event : updateEvents) {
                    clientInterface.sendEvent(event);
                }
                // read update exception
                Object obj = DaemonUtil.readObject("_update_exception", true);
                // Only an Exception object stored under this key becomes an UpdateFault event
                // carrying its message.
                if (obj != null && obj instanceof Exception) {
                    Exception ex = (Exception) obj;
                    clientInterface.sendEvent(new Event(EventType.UpdateFault, ex.getMessage()));
                }
                log.info("************* Запуск выполнен успешно *************");
                // Form and screen preloading runs on the context's task executor only when
                // preloading.enable is true.
                if (AppDefaults.getInstance().getBooleanProperty("preloading.enable", false)) {
                    log.info("************* Запускаю предзагрузку форм и экранов *************");
                    context.getTaskExecutor().execute(new PreloaderTask(context));
                }
                
                // предзагрузка валидатора федеральных номеров
                try{
                    // Calling getInstance forces the validator to load now rather than on first
                    // use; a failure is only logged.
                    FederalNumberValidator.getInstance();
                }catch(Exception ex){
                    log.error(ex);
                }
                
            } catch (Throwable ex) {
                // A failure in this final phase stops the started threads but does not exit the
                // process; a failure earlier reaches the outer catch, which exits with status 1.
                log.error("Ошибка при запуске приложения", ex);
                stop();
            }
        } catch (Throwable ex) {
            log.error(ex, ex);
            System.exit(1);
        }
    }

    /**
     * Остановка приложения
     */
    @Override
    public void stop() {
        // останов потоков
        if (threads != null) {
            // Every thread is interrupted first and only then joined, so each gets the signal
            // before stop blocks on any one of them. join has no timeout, so a thread that ignores
            // interruption keeps stop waiting. A thread that never started is not alive and
            // returns from join at once.
            for (Thread t : threads) {
                log.info("Останавливаю: " + t.getName());
                t.interrupt();
            }
            // ожидание потоков
            for (Thread t : threads) {
                try {
                    log.info("Ожидаю завершения: " + t.getName());
                    t.join();
                    log.info("Завершен: " + t.getName());
                } catch (Exception ex) {
                    log.error("Ошибка при завершение потока " + t.getName() + ", " + ex.getMessage());
                }
            }
        }
        if (scheduler != null) {
            // shutdownNow cancels queued periodic tasks and interrupts running ones; the context
            // and task executors are shut down next.
            scheduler.shutdownNow();
        }
        // the coffee machine's mode switches run on the context's executor, the modules' tasks on the task executors
        if (context != null) {
            ((BaseApplicationContext) context).getContextExecutor().shutdownNow();
        }
        TaskExecutor.shutdownAll();
        if (frame != null) {
            // The frame is hidden and disposed last, after all workers and executors have been
            // told to stop.
            frame.setVisible(false);
            frame.dispose();
        }
        log.info("Останов приложения");
    }

    /**
     * Закрываем файлы
     */
    public void closeFiles() {
        // Must be called only after start has created both boxes; before that the fields are null.
        // The flow-down box is not closed here.
        cashAcceptorBox.close();
        coinAcceptorBox.close();
    }

    /**
     * Создание логгера
     *
     * @param name логгера
     * @param path файла лога
     * @return логгер
     */
    private Logger createLogger(String name, String path, Level level) {
        // log4j returns the same logger for the same name, so each call adds one more appender.
        // Calling it twice for one name would write every line twice. Turning additivity off keeps
        // these lines out of the main log.
        Logger itemLogger = Logger.getLogger(name);
        itemLogger.setAdditivity(false);
        itemLogger.setLevel(level);
        DailyRollingFileAppender drfa = new DailyRollingFileAppender();
        drfa.setEncoding("UTF-8");
        // Each line carries the time of day, the level padded to five characters, the thread name
        // and the message.
        drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        drfa.setFile(PathUtils.getPath("/log/" + path + ".log"));
        // The file rolls over daily, and the rolled copy gets a dot and the year-month-day
        // appended to its name. activateOptions must run after the setters, because it opens the
        // file with the settings made so far.
        drfa.setDatePattern("'.'yyyy-MM-dd");
        drfa.activateOptions();
        itemLogger.addAppender(drfa);
        return itemLogger;
    }

    /**
     * Создание логгера
     *
     * @param name логгера
     * @param path файла лога
     * @param appenderName - имя аппендера, для просмотра
     * @return логгер
     */
    private Logger createLogger(String name, String path, String appenderName, Level level) {
        Logger itemLogger = createLogger(name, path, level);
        // Adds a ViewAppender under the given name next to the file appender, using the same line
        // layout.
        ViewAppender va = new ViewAppender();
        va.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        va.setName(appenderName);
        itemLogger.addAppender(va);
        return itemLogger;
    }

    /**
     * Shorthand for a file-only logger at INFO level.
     */
    private Logger createLogger(String name, String path) {
        return createLogger(name, path, Level.INFO);
    }

    /**
     * Создание логгера c ViewAppender
     *
     * @param name логгера
     * @param path файла лога
     * @param appenderName - имя аппендера, для просмотра
     * @return логгер
     */
    private Logger createLogger(String name, String path, String appenderName) {
        // Shorthand for a logger at INFO level that writes both to a file and to the named view
        // appender.
        return createLogger(name, path, appenderName, Level.INFO);
    }

    /**
     * Поток предзагрузки изображений и ссылочной информации
     */
    private class ImagePreLoader implements Runnable {

        @Override
        public void run() {
            // Runs on its own thread while startup goes on. It forces the reference data singleton
            // to load and builds a throwaway dialog so its images are cached, and it logs each
            // failure separately so one does not skip the other.
            log.info("Запускаю предзагрузку хранилищ");
            // предзагрузка справочников
            try {
                log.info("Справочники");
                ReferenceManager.getInstance();
            } catch (Exception ex) {
                log.error(ex, ex);
            }
            // изображения
            try {
                log.info("Картинки");
                ComponentFactory.getInstance().createDialog(DialogType.Info, "Тест", 10, DC.cases(8), UserCase.Ok);
            } catch (Exception ex) {
                log.error(ex, ex);
            }
            log.info("Предзагрузка хранилищ завершена");
        }
    }

    /**
     * Turns a scanned code of the form action|login or action|login|password into a confirmed
     * encashment. The action is encashment for banknotes, encoinment for coins or allmoney for
     * both. Each scan shows an error dialog or a question dialog, and the collection handlers run
     * only after confirmation.
     */
    private class LocalBarcodeScannerListener implements BarcodeScannerListener {

        private static final String CASH_ACTION = "encashment"; // только купюры
        private static final String COIN_ACTION = "encoinment"; // только монеты
        private static final String BOTH_ACTION = "allmoney"; // монеты и купюры

        @Override
        public void scanningProcess(boolean inProcess) {
            // A wait screen is shown while a scan is in progress and removed by passing null when
            // it ends.
            if (inProcess) {
                WaitScreen dialog = ComponentFactory.getInstance().createWaitScreen(B.get("barcode.stage.processing"));
                context.showWait(dialog);
            } else {
                context.showWait((WaitScreen) null);
            }
        }

        /**
         * Before logging, everything after the second "|" is replaced by "***":
         * encashment|user1|secret becomes encashment|user1|***, while encashment|user1 has no
         * second bar and is logged unchanged. Null or empty data shows the error dialog, while
         * data without any "|" returns without showing a dialog.
         */
        @Override
        public void onData(String data) {
            // пароль (третье поле) в лог не пишется
            log.info("Отправляю данные от сканера штрихкода: "
                    + (data == null ? null : data.replaceAll("^((?:[^|]*\\|){2}).*$", "$1***")));
            try {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, B.get("Collection.barcode.error"), 10, DC.cases(8), UserCase.Ok);
                if (data != null && !data.isEmpty()) {
                    String[] strs = data.split("\\|");
                    String userLogin = null;
                    String userPass = null;
                    String actionName = "";
                    ServerUser curUser;

                    if (strs.length <= 1) {
                        return;
                    }
                    actionName = strs[0];
                    userLogin = strs[1];

                    curUser = null;
                    // ищем среди доступных
                    if (strs.length <= 2) {
                        // With only an action and a login, the user is searched by login among the
                        // server users. With a third field, that field is taken as the password
                        // and authentication is asked for below.
                        ServerUser[] serverUsers = ReferenceManager.getInstance().getServerUsers();
                        for (ServerUser su : serverUsers) {
                            if (userLogin.equals(su.getLogin())) {
                                curUser = su;
                                break;
                            }
                        }
                        // если есть пароль - запрашиваем авторизацию
                    } else {
                        userPass = strs[2];
                    }

                    // проверка валидности пользователя
                    if (curUser == null) {
                        // Authentication is tried whenever the lookup found no one, so a two-field
                        // scan with an unknown login is checked with a null password.
                        curUser = UsersUtil.authentication(userLogin, userPass);
                    }

                    // пользователь не найден - ошибка показывается только в модулях типа 0 и 1
                    if (curUser == null) {
                        // An unknown user gets the error dialog only when the current module's
                        // type is 0 or 1; in any other module the scan is ignored silently.
                        if (context.getModuleStore().getModule().getType() == 0
                            || context.getModuleStore().getModule().getType() == 1) {
                            context.showDialog(dialog);
                        }
                        return;
                    }

                    // разрешена ли монета
                    boolean permitCoin = UsersUtil.canShowButton(curUser, "main", "coinMoneyCollection")
                        || UsersUtil.canShowButton(curUser, "cash", "coinMoneyCollection");
                    // разрешена ли банкнота
                    boolean permitCash = UsersUtil.canShowButton(curUser, "main", "cashMoneyCollection")
                        || UsersUtil.canShowButton(curUser, "cash", "cashMoneyCollection");

                    // allmoney needs both permissions, encoinment needs the coin one and
                    // encashment the banknote one, each granted by a button on either the main or
                    // the cash screen. A user with only the coin permission scanning allmoney gets
                    // the error dialog. Any other action name raises no error here.
                    boolean bothActionError = (!permitCoin || !permitCash) && BOTH_ACTION.equals(actionName);
                    boolean coinActionError = !permitCoin && COIN_ACTION.equals(actionName);
                    boolean cashActionError = !permitCash && CASH_ACTION.equals(actionName);

                    if (bothActionError || coinActionError || cashActionError) {
                        context.showDialog(dialog);
                        return;
                    }

                    // The question text follows the action; any action other than encoinment or
                    // allmoney uses the general collection question.
                    String message = B.get("Collection.question");
                    if (COIN_ACTION.equals(actionName)) {
                        message = B.get("Collection.coin.question");
                    } else if (BOTH_ACTION.equals(actionName)) {
                        message = B.get("Collection.cash.coin.question");
                    }
                    dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, message, 10, DC.cases(2), UserCase.Cancel);

                    final String finalActionName = actionName;
                    final ServerUser finalCurUser = curUser;
                    dialog.addListener(new DialogListener() {

                        @Override
                        public void dialogClosed(UserCase userCase) {
                            // A collection runs after Ok, or after a timeout when automatic
                            // collection is enabled. allmoney runs the banknote handler first and
                            // then the coin handler. An unrecognised action name closes the dialog
                            // without doing anything.
                            if (userCase == UserCase.Ok || (userCase == UserCase.Timeout && SystemProp.isUseCollectionAuto())) {
                                if (CASH_ACTION.equals(finalActionName)) {
                                    cashCollectionHandler.onMoneyCollection(finalCurUser);
                                } else if (COIN_ACTION.equals(finalActionName)) {
                                    coinCollectionHandler.onMoneyCollection(finalCurUser);
                                } else if (BOTH_ACTION.equals(finalActionName)) {
                                    cashCollectionHandler.onMoneyCollection(finalCurUser);
                                    coinCollectionHandler.onMoneyCollection(finalCurUser);
                                }
                            }
                        }
                    });
                }
                // Shows whichever dialog the scan ended with: the question dialog after a valid
                // scan, or the error dialog created at the start for null or empty data.
                context.showDialog(dialog);
            } catch (ReferenceException ex) {
                log.info(ex, ex);
            }
        }
    }
}
