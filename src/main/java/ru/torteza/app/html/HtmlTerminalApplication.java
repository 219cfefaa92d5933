/*
 * Starts and stops the payment terminal's background runtime. start() first logs monitor and
 * hardware details and folds the restart-cause flag files into the bitmask reboot. It then applies
 * optional server address overrides and builds, in order, the payment queue, server connector,
 * printer queue, bill and coin acceptors, watchdog, scanner, hopper, dispenser, modem and network
 * watchers and the state facade. Each is registered as an observer on the connector or on a
 * device, and its worker thread goes into threads. Only after HtmlConnectorApplicationContext is
 * built and wired are all threads started, the context started and a Start event sent. stop()
 * interrupts and joins those threads, shuts the scheduler down and stops the context.
 */
package ru.torteza.app.html;

import i18n.B;

import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.Application;
import ru.torteza.app.ApplicationException;
import ru.torteza.app.DaemonVersion;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.configuration.Configuration;
import ru.torteza.app.configuration.ConfigurationException;
import ru.torteza.app.configuration.ConfigurationSN;
import ru.torteza.app.configuration.DeviceConfiguration;
import ru.torteza.app.configuration.PresentConfiguration;
import ru.torteza.app.configuration.SerialNumbersStore;
import ru.torteza.app.configuration.SystemProp;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.diagnostic.SimpleProblemNotifier;
import ru.torteza.app.html.connector.utils.UssdChecker4Connector;
import ru.torteza.app.messages.AppB;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.AppStateWatcherImpl;
import ru.torteza.app.state.BaseFacadeEngine;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.timer.TimerThread;
import ru.torteza.application.AppDiskErrorListener;
import ru.torteza.application.AppHopperStateListener;
import ru.torteza.application.BDPNUpdater;
import ru.torteza.application.BannerUpdater;
import ru.torteza.application.CashAcceptorIdentificationListener;
import ru.torteza.application.CashAcceptorStatisticObserver;
import ru.torteza.application.CashAcceptorStatisticThread;
import ru.torteza.application.CashAcceptorStatusObserver;
import ru.torteza.application.CoinAcceptorStatusObserver;
import ru.torteza.application.CommandLauncher;
import ru.torteza.application.DeviceInfoSender;
import ru.torteza.application.DispenserStatusListener;
import ru.torteza.application.ECardSender;
import ru.torteza.application.ErrorDumpProcessor;
import ru.torteza.application.JammInformer;
import ru.torteza.application.KkmErrorListener;
import ru.torteza.application.NetworkInterfaceObserver;
import ru.torteza.application.NetworkObserver;
import ru.torteza.application.NetworkStatisticHandler;
import ru.torteza.application.PppWatcher;
import ru.torteza.application.PrinterInfoListener;
import ru.torteza.application.PrinterStatusObserver;
import ru.torteza.application.QueueAgent;
import ru.torteza.application.Rebooter;
import ru.torteza.application.SafeReboot;
import ru.torteza.application.SimplePayoutManager;
import ru.torteza.application.SystemUpdateListener;
import ru.torteza.application.UncaughtExceptionListener;
import ru.torteza.application.UpdateChecker;
import ru.torteza.application.UssdChecker;
import ru.torteza.application.VpnObserver;
import ru.torteza.application.collection.MoneyCollectionHandler;
import ru.torteza.application.collection.MoneyCollectionObserver4Connector;
import ru.torteza.application.disk.DiskObserver;
import ru.torteza.application.kkm.RefsKkmControl;
import ru.torteza.application.statistic.adv.AdvStatisticEnviromentListener;
import ru.torteza.application.statistic.adv.AdvStatisticStore;
import ru.torteza.application.statistic.adv.AdvStatisticThread;
import ru.torteza.application.system.PcInfoCollector;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.BaseCashManager;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.command.CommandStore;
import ru.torteza.date.DateStore;
import ru.torteza.gui.GuiOptions;
import ru.torteza.hardware.device.DeviceClass;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashDeviceManager;
import ru.torteza.hardware.device.cashin.CashInFactory;
import ru.torteza.hardware.device.cashin.validator.Validator;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;
import ru.torteza.hardware.device.hopper.BaseHopper;
import ru.torteza.hardware.device.hopper.Hopper;
import ru.torteza.hardware.device.hopper.HopperFactory;
import ru.torteza.hardware.device.present.Dispenser;
import ru.torteza.hardware.device.present.Factory;
import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.PrinterFactory;
import ru.torteza.hardware.device.print.kkm.Kkm;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.print.queue.PrinterQueueFactory;
import ru.torteza.hardware.device.scanner.BarcodeScanner;
import ru.torteza.hardware.device.scanner.BarcodeScannerFactory;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BarcodeScannerType;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.hardware.device.watchdog.WatchDogFactory;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.hdw.dev.keyboard.VoidExtKeyboard;
import ru.torteza.io.Port;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.module.DynamicTimeoutManager;
import ru.torteza.module.PackUtility;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.input.InputModule;
import ru.torteza.module.input.InputModuleFactory;
import ru.torteza.module.input.admin.AdminInputModule;
import ru.torteza.module.input.admin.log.ViewAppender;
import ru.torteza.module.input.hopper.CoinHopperInputModule;
import ru.torteza.module.input.mobile.FederalNumberValidator;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.sequence.SequenceManager;
import ru.torteza.srv.api.event.Event;
import ru.torteza.srv.api.event.EventType;
import ru.torteza.srv.api.modem.ModemState;
import ru.torteza.srv.api.modem.Operator;
import ru.torteza.srv.api.oth.SystemInfo;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.srv.connector.ConnectorConfiguration;
import ru.torteza.srv.connector.ConnectorFactory;
import ru.torteza.srv.connector.ProxyConfiguration;
import ru.torteza.srv.connector.ServerInterface;
import ru.torteza.srv.queue.Queue;
import ru.torteza.statistic.PromoStatisticStore;
import ru.torteza.system.util.AppTimeMarker;
import ru.torteza.system.util.DaemonUtil;
import ru.torteza.system.util.EventNotifier;
import ru.torteza.system.util.EventNotifierImpl;
import ru.torteza.system.util.FileUtil;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.ProcessExecutor;
import ru.torteza.system.util.hwd.SerialExtractorApi;
import ru.torteza.system.util.os.OsApi;
import ru.torteza.update.postproc.Decompressor;
import ru.torteza.update.updater.UpdateHandler;
import ru.torteza.update.updater.UpdateSystem;

/**
 * Приложение, реагирующее на команды, пришедшие с упрвляющего сервера
 */
public class HtmlTerminalApplication implements Application {

    /**
     * Logger named "start", used for every startup and shutdown message of this class.
     */
    private Logger log = Logger.getLogger("start");
    
    /**
     * Built in start from the configured printer class and then wrapped by printerQueue, which the
     * rest of the application prints through.
     */
    private Printer printer;
    private PrinterQueue printerQueue;
    private Thread printerQueueThread;
    private PrinterStatusObserver printerStatusObserver;

    /**
     * Bill validator; it is the default cash validator and a cash device of the cash manager, and
     * the collection, jam, identification and state listeners observe it.
     */
    private Validator cashAcceptor;
    private Thread cashAcceptorThread;
    /**
     * Persistent bill store under data/cash-in, shared by the cash manager, the bill collection
     * handler and the state facade, and closed by closeFiles.
     */
    private CashBox cashAcceptorBox;
    private CashAcceptorStatusObserver cashAcceptorObserver;
    private Thread cashAcceptorObserverThread;

    /**
     * Optional coin validator; it stays null when no coin acceptor section is configured or the
     * factory returns null.
     */
    private Validator coinAcceptor;
    private Thread coinAcceptorThread;
    private CashBox coinAcceptorBox;
    /**
     * Second coin store that the cash manager never receives; only the hopper gets it, next to
     * coinAcceptorBox.
     */
    private CashBox flowDownCoinBox;

    /**
     * Comes either from the configured section or from the no-argument factory and may stay null;
     * in that case it is not attached to the network observer and the context receives null.
     */
    private WatchDog watchDog;
    
    /**
     * Network observer whose starting mode depends on the "restart after lost network" bit of the
     * reboot mask.
     */
    private NetworkObserver netObserver;
    private Thread netObserverThread;
    private JammInformer jammInformer;
    private UssdChecker ussdChecker;
    /**
     * Second modem checker on the same serial port as ussdChecker; it is handed to the context and
     * stays null when no modem port is configured.
     */
    private UssdChecker4Connector ussdChecker2;
    /**
     * Worker threads gathered during start and started together only after all wiring is done;
     * stop interrupts and joins this same list.
     */
    private List<Thread> threads;
    /**
     * Null until start reaches its final phase, which is why stop checks it before stopping.
     */
    private HtmlConnectorApplicationContext context;
    
    private ServerInterface serverInterface;
    private ClientInterface clientInterface;
    /**
     * Persistent payment queue in data/queue.obj, shared by the client interface, the queue agent
     * and the state facade.
     */
    private Queue queue;
    private QueueAgent queueAgent;
    private BannerUpdater bannerUpdater;
    /**
     * The same executor is installed into OsApi and given to the command launcher.
     */
    private ProcessExecutor executor;
    
    private List<Event> updateEvents;
    
    /**
     * Single-threaded scheduler for the periodic update check and e-card sending, so those tasks
     * never overlap each other; stop shuts it down.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Инициализация приложения
     */
    public HtmlTerminalApplication() {
        // With additivity off, startup messages are written only by appenders attached to this
        // logger and are not repeated through parent loggers.
        log.setAdditivity(false);
        // Both lists exist from construction, so stop can iterate threads even if start failed
        // before adding anything.
        threads = new LinkedList<>();
        updateEvents = new LinkedList<>();
    }

    /**
     * Запуск 
     */
    public void start() {
        // Installed first, so an exception escaping any thread created later without its own
        // handler reaches this listener.
        UncaughtExceptionListener exceptionListener = new UncaughtExceptionListener();
        Thread.setDefaultUncaughtExceptionHandler(exceptionListener);
        
        // Log text is localized with the log locale from defaults, while the application locale is
        // switched later from the configuration; the system locale logged here is the value before
        // that switch.
        B.logLocale = AppDefaults.getInstance().getLogLocale();
        log.info("Log locale: " + B.logLocale);
        log.info("System locale: " + Locale.getDefault());
        log.info(B.log("split"));
        // Runs on the application home directory before the configuration is loaded.
        Decompressor.process(new File(PathUtils.getAppHome()));
        log.info(B.log("split"));
        // Monitor diagnostics are informational only; any failure here, including a headless
        // environment, is logged and startup continues.
        try {
            log.info("Информация о мониторах");
            GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
            log.info("max window bounds: " + ge.getMaximumWindowBounds());
            log.info("default screen device: " + ge.getDefaultScreenDevice().getIDstring());
            GraphicsDevice[] gs = ge.getScreenDevices();
            log.info("Всего установлено мониторов: " + gs.length);
            for (int j = 0; j < gs.length; j++) {
                log.info("  Информация о мониторе " + j);
                GraphicsDevice gd = gs[j];
                log.info("    id: " + gd.getIDstring());
                // Bytes are turned into megabytes by integer division, e.g. 268435456 / 1024 /
                // 1024 = 256; anything under 1 MB prints as 0.
                log.info("    memory available, Mb: " + (gd.getAvailableAcceleratedMemory() / 1024 / 1024));
                log.info("    bounds: " + gd.getDefaultConfiguration().getBounds());
                DisplayMode dm = gd.getDisplayMode();
                // The display mode is checked for null before its bit depth and refresh rate are
                // read.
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
        String hddSerial = null;
        // Any Throwable from the hardware serial lookups, native errors included, is swallowed;
        // only these two log lines are lost.
        try {
            hddSerial = SerialExtractorApi.getInstance().getHddSerial();
            log.info("Серийный номер HDD: " + hddSerial);
            log.info("Модель процессора : " + SerialExtractorApi.getInstance().getProcessorName());
        } catch (Throwable e) {
        }

        // Each flag found sets its own bit in reboot, so several causes combine, e.g. lost network
        // plus a server command gives 1 | 2 = 3.
        log.info("--- Флаги перезагрузки ----------------------------");
        int reboot = 0;
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_neterror")) {
            log.info("Перезагрузка выполнена из-за отсутствия связи");
            reboot |= 1;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_cmdreboot")) {
            log.info("Перезагрузка выполнена по комманде с сервера");
            reboot |= 2;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_sftupdate")) {
            log.info("Перезагрузка выполнена из-за обновления ПО");
            reboot |= 4;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_servmenu")) {
            log.info("Перезагрузка выполнена из сервисного меню");
            reboot |= 8;
        }
        // Bit 0x10 records a completed software update, kept apart from bit 4 for the restart that
        // the update caused.
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_sftupdate_exec")) {
            log.info("Обновление ПО выполнено успешно");
            reboot |= 0x10;
        }
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_rpc")) {
            log.info("Перезагрузка выполнена из-за ошибки службы RPC");
            reboot |= 0x20;
        }
        // Bit 0x40 later stops the Start event from being sent to the server.
        if (DaemonUtil.checkAndDeleteExitFlag("_flag_schedule")) {
            log.info("Перезагрузка была запланирована");
            reboot |= 0x40;
        }
        
        log.info("--- Флаги перезагрузки прочитаны ------------------");        
        
        // Created before the main try block, ahead of any task being scheduled on it.
        scheduler = Executors.newScheduledThreadPool(1);
        
        try {
            // Data directories are ensured before any store opens a file in them; errors from this
            // step are ignored.
            try {
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/cash-in/");
                FileUtil.checkDir(PathUtils.getAppHome() + "/data/network/");
            } catch (Exception ex) {
            }

            // Start point of the startup time that is logged and sent in the Start event.
            long begin = System.currentTimeMillis();
            Configuration conf = Configuration.getInstance();
            ConnectorConfiguration conn = conf.getDefaultConnectorConfiguration();
            // Optional override step: update.properties may replace the default connector's server
            // host, http port and https port.
            if (conn != null) {
                Properties p = new Properties();
                try {
                    boolean needUpdate = false;
                    // A missing or unreadable override file throws IOException, which silently
                    // skips the whole override step.
                    p.load(new FileInputStream(PathUtils.getAppHome() + File.separator + "resources" + File.separator + "update.properties"));
                    log.info("Файл обновления конфигурации прочитан");

                    String host = p.getProperty("server.host");
                    // A property replaces the current value only when it is non-empty and differs
                    // from it, so an unchanged file causes no configuration write;
                    // server.https-port maps to the key "port".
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

                    // The configuration is written back only if at least one parameter changed; a
                    // write error is logged and startup goes on with the values held in memory.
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
            executor = new ProcessExecutor();
            // OsApi shares this executor with the command launcher created later.
            OsApi.getInstance().setExecutor(executor);
            SequenceManager.getInstance().createManager(conf.getApplicationDir() + File.separator + "sequence");
            Locale loc = conf.getLocale();
            log.info("Устанавливаю локаль приложения: " + loc);
            // From here on, formatting that uses the default locale follows the configured
            // application locale.
            Locale.setDefault(loc);
            log.info("*** Информация по точке *******************************");
            // Dealer and point are logged for information only; a reference lookup failure is
            // ignored.
            try {
                log.info("Дилер: " + ReferenceManager.getInstance().getDealer());
                log.info("Точка: " + ReferenceManager.getInstance().getPoint());
            } catch (ReferenceException ex) {
            }
            
            log.info("*** Создаю хранителя комманд сервера ******************");
            // Server commands are persisted to data/commands.obj; the queue agent and the command
            // launcher share this store.
            CommandStore commandStore = new CommandStore(conf.getApplicationDir() + "/data/commands.obj");
            log.info("*** Создаю хранителя статистики ******************");
            // Called only to create the promo statistic singleton with its file; the returned
            // instance is not kept here.
            PromoStatisticStore.getInstance(conf.getApplicationDir() + "/data/promo.obj");            
            log.info("*** Создаю коннектор **********************************");
            ConnectorConfiguration connectorConfiguration = conf.getDefaultConnectorConfiguration();
            // Unlike the optional override above, a missing connector configuration aborts
            // startup; the outer catch then logs the error and exits with status 1.
            if (connectorConfiguration == null) {
                throw new ApplicationException("Не найдена конфигурация коннектора");
            }
            log.info("Создаю очередь платежей");
            // Payments are persisted to data/queue.obj; the disk error listener receives null as
            // its argument.
            queue = new Queue(conf.getApplicationDir() + "/data/queue.obj",
                    new AppDiskErrorListener(null));
            log.info("Send system info");
            
            SystemInfo pcInfo = PcInfoCollector.getPcInfo();
            // When PC info cannot be collected, null is still handed to the queue below.
            if (pcInfo != null) {
                pcInfo.setSkinVersion("Telepay HTML");
                SerialNumbersStore store = ConfigurationSN.getInstance().getStore();
                // Serials are copied only when the store holds numbers and that particular serial
                // is present; absent serials leave the collected values untouched.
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

            // The configured connector type picks the implementation, and every later component
            // that follows server state registers as an observer on this object.
            serverInterface = ConnectorFactory.createConnector(connectorConfiguration.getType(),
                    connectorConfiguration, proxy, new AppStateWatcherImpl());

            log.info("Создаю клиент-коннектор");
            // Joins the server connector with the payment queue; nearly every listener built below
            // sends its data through this client interface.
            clientInterface = new ClientInterface(serverInterface, queue, conf.isCashEmulator());
            log.info("Создаю отсыльщика пакетов");
            queueAgent = new QueueAgent(queue, commandStore, serverInterface);
            // With packet sending disabled, the agent object still exists, but its thread is never
            // added and so never started.
            if (SystemProp.isSkipSendPackets()) {
                log.info("Отсылка пакетов отключена");
            } else {
                Thread queueAgentThread = new Thread(queueAgent, "QueueAgentThread");
                threads.add(queueAgentThread);
            }
            SystemUpdateListener sul = new SystemUpdateListener(clientInterface);
            serverInterface.addRemoteStatusObserver(sul);
            // The update handler thread is always started and also becomes UpdateSystem's static
            // handler; only the periodic checker depends on the skip flag.
            UpdateHandler uh = new UpdateHandler(sul);
            threads.add(new Thread(uh, "Updater"));
            UpdateSystem.setUpdateHandler(uh);
            if (SystemProp.isSkipUpdate()) {
                log.info("Update system disabled");
            } else {
                UpdateChecker uc = new UpdateChecker(uh);
                serverInterface.addRemoteStatusObserver(uc);
                // The update check runs first 60 seconds after scheduling and then every 120
                // seconds on the single scheduler thread.
                scheduler.scheduleAtFixedRate(uc, 60, 120, TimeUnit.SECONDS);
            }            

            serverInterface.addRemoteStatusObserver(new VpnObserver());
            
            // E-card sending stays off unless enabled in defaults; it then runs first after 5
            // minutes and repeats every timeout minutes, 1440 by default, i.e. once a day.
            if (AppDefaults.getInstance().getBooleanProperty("Module.ecard.sender.enable", false)) {
                ECardSender s = new ECardSender();
                Integer timeout = AppDefaults.getInstance().getIntegerValue("Module.ecard.sender.timeout", 1440);
                scheduler.scheduleAtFixedRate(s, 5, timeout, TimeUnit.MINUTES);
            }
            
            log.info("Создаю загрузчика баннеров");
            // The banner updater runs in its own thread and listens both for banner notices and
            // for remote status changes.
            bannerUpdater = new BannerUpdater(clientInterface);
            threads.add(new Thread(bannerUpdater, "BannerUpdater"));
            serverInterface.addBannerObserver(bannerUpdater);
            serverInterface.addRemoteStatusObserver(bannerUpdater);

            BDPNUpdater bdpnUpdater = new BDPNUpdater(clientInterface);
            threads.add(new Thread(bdpnUpdater, "BDPNUpdater"));
            serverInterface.addRemoteStatusObserver(bdpnUpdater);
            
            NetworkStatisticHandler nsh = new NetworkStatisticHandler(clientInterface);
            serverInterface.addNetObserver(nsh);
            threads.add(new Thread(nsh, "NetworkStatisticHandler"));
            // The static event notifier is set up once the client interface exists and before any
            // device is created.
            EventNotifier.init(new EventNotifierImpl(clientInterface, log), new AppTimeMarker());

            log.info("*** Создаю систему печати *****************************");
            log.info("Пытаюсь создать pos-принтер");
            DeviceClass printerClass = conf.getPrinterClass();
            // A printer class is required; without one, startup aborts through the outer catch.
            if (printerClass == null) {
                throw new ApplicationException("Не указан тип системы печати");
            }
            // Three printer classes are handled, each built from its own configuration section;
            // the POS and fiscal branches abort startup when their section is missing or the
            // factory returns null.
            switch (printerClass) {
                case IppPrinter:
                    printer = PrinterFactory.createIppPrinter(
                            conf.getIppPrinterName(), true, conf.getIppPrinterOptions(),
                            AppDefaults.getInstance().getProperty("printer.ipp.render"));
                    break;
                case PosPrinter:
                    DeviceConfiguration<Port> prnCfg = conf.getPosPrinterConfiguration();
                    if (prnCfg == null) {
                        throw new ApplicationException("Не найдены настройки pos-принтера");
                    }
                    printer = PrinterFactory.createPosPrinterInstance(prnCfg.getDeviceType(),
                            prnCfg.getPort(), conf.getPosPrinterOptions());
                    if (printer == null) {
                        throw new ApplicationException("Невозможно создать принтер "
                                + prnCfg.getDeviceType() + " для " + prnCfg.getPort().getName());
                    }
                    log.info("Pos-принтер успешно создан");
                    break;
                case FiscalPrinter:
                    DeviceConfiguration<SerialPort> frCfg = conf.getFiscalPrinterConfiguration();
                    if (frCfg == null) {
                        throw new ApplicationException("Не найдены настройки фискального принтера");
                    }

                    printer = PrinterFactory.createFiscalPrinterInstance(frCfg.getDeviceType(),
                            frCfg.getPort(), conf.isFiscalPrinterMode(), conf.getKkmOptions(),
                            new RefsKkmControl());

                    if (printer == null) {
                        throw new ApplicationException("Невозможно создать принтер "
                                + frCfg.getDeviceType() + " для " + frCfg.getPort().getName());
                    }

                    // A fiscal printer configuration may produce a device that is not a Kkm; only
                    // a real Kkm receives the KKM error listener.
                    if (printer instanceof Kkm) {
                        ((Kkm) printer).addKkmListener(new KkmErrorListener(clientInterface));
                        log.info("Фискальный принтер успешно создан");
                    }
                    else {
                        log.info("Пос-принтен на базе ккм успешно создан");
                    }
                    break;
            }

            log.info("Создаю очередь печати");
            // The queue wraps the printer together with the configured print handler and passes
            // device status to its observers; later code prints through printerQueue rather than
            // printer.
            printerQueue = PrinterQueueFactory.createPrinterQueue(printer, conf.getPrintHandler());
            log.info("Создаю удаленного слушателя статусов, реакция на датчик скорого окончания ленты: " + conf.isUsePaperNearEndSensor());
            // The near-end sensor flag decides whether the remote status observer reacts to the
            // paper-near-end sensor.
            printerStatusObserver = new PrinterStatusObserver(clientInterface, conf.isUsePaperNearEndSensor());
            log.info("Присоединяю удаленного слушателя статусов");
            printerQueue.addObserver(printerStatusObserver);
            log.info("Создаю поток обслуживания очереди печати");
            printerQueueThread = new Thread(printerQueue, "PrinterQueueThread");
            threads.add(printerQueueThread);
            log.info("Создаю слушателя данных принтера");
            printerQueue.addInfoListener(new PrinterInfoListener(clientInterface));


            log.info("Очередь печати создана. Создание системы печати завершено");

            log.info("*** Создаю исполнителя комманд сервера ****************");
            // The modem port is passed only when a modem configuration exists; otherwise the
            // launcher receives null.
            CommandLauncher commandLauncher = new CommandLauncher(commandStore, clientInterface, printerQueue,
                    executor, conf.getModemConfiguration() == null ? null : (SerialPort) conf.getModemConfiguration().getPort());
            threads.add(new Thread(commandLauncher, "CommandLauncher"));
            threads.add(new Thread(new TimerThread(), "TimerThread"));

            log.info("*** Создаю систему приема наличности ******************");

            log.info("  Создаю хранилище купюр");
            // Three persistent stores at fixed paths under data/cash-in: bills, coins, and a
            // separate coin flow box used only by the hopper.
            cashAcceptorBox = new CashBox(conf.getApplicationDir()
                    + "/data/cash-in/cash-acceptor.obj",
                    DeviceClass.CashAcceptor);
            coinAcceptorBox = new CashBox(conf.getApplicationDir()
                    + "/data/cash-in/coin-acceptor.obj",
                    DeviceClass.CoinAcceptor);
            flowDownCoinBox = new CashBox(conf.getApplicationDir()
                    + "/data/cash-in/coin-flowbox.obj",
                    DeviceClass.CoinAcceptor);
            log.info("Создаю купюроприемник");
            DeviceConfiguration<SerialPort> cashAccCfg = conf.getCashAcceptorConfiguration();
            if (cashAccCfg == null) {
                throw new ApplicationException("Не найдены настройки купюроприемника");
            }
            // The bill validator is mandatory: a missing configuration or a null from the factory
            // aborts startup.
            cashAcceptor = CashInFactory.createInstance(cashAccCfg.getDeviceType(), cashAccCfg.getPort());
            if (cashAcceptor == null) {
                throw new ApplicationException("Невозможно создать купюроприемник "
                        + cashAccCfg.getDeviceType());
            }

            CashDeviceManager.getInstance().setDefaultCashValidator(cashAcceptor);

            log.info("Создаю поток обслуживания купюроприемника");
            cashAcceptorThread = new Thread(cashAcceptor, "CashAcceptorThread");
            threads.add(cashAcceptorThread);

            log.info("  Создаю обработчика инкассаций");
            
            // One collection handler per store; the single observer built from both is later
            // attached to the coin acceptor as well, so cassette events from either device reach
            // the same observer.
            MoneyCollectionHandler cashCollectionHandler = new MoneyCollectionHandler(cashAcceptorBox);
            MoneyCollectionHandler coinCollectionHandler = new MoneyCollectionHandler(coinAcceptorBox);
            log.info("  Создаю наблюдателя за выдергиванием кассеты");
            MoneyCollectionObserver4Connector moneyCollectionObserver = new MoneyCollectionObserver4Connector(
                    cashCollectionHandler, coinCollectionHandler);
            log.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(moneyCollectionObserver);
            log.info("  Создаю информера по зажевыванию");
            jammInformer = new JammInformer(clientInterface);
            log.info("  Подключаю его к валидатору");
            cashAcceptor.addStatusObserver(jammInformer);

            log.info("Статистика:");
            log.info("  Создаю хранилище статистики");
            StatisticStore statisticStore = new StatisticStore(conf.getApplicationDir()
                    + "/data/cash-in/cash-acceptor-stat.obj", DeviceClass.CashAcceptor);
            log.info("  Создаю наблюдателя статистики");
            // Final because the anonymous permit listener below captures it.
            final CashAcceptorStatisticObserver statisticObserver = new CashAcceptorStatisticObserver(statisticStore);
            log.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatisticObserver(statisticObserver);
            log.info("  Создаю поток обслуживания статистики");
            Thread statisticThread = new Thread(new CashAcceptorStatisticThread(statisticStore, clientInterface), 
                    "CashAcceptorStatisticThread");
            threads.add(statisticThread);

            log.info("  Создаю хранилище adv статистики");
            AdvStatisticStore ass = new AdvStatisticStore(conf.getApplicationDir() + "/data/adv-stat.obj");
            AppEnvironment.getInstance().addListener(new AdvStatisticEnviromentListener(ass));
            log.info("  Создаю поток обслуживания adv статистики");
            Thread advStatisticThread = new Thread(new AdvStatisticThread(ass, clientInterface), "AdvStatisticThread");
            threads.add(advStatisticThread);
            
            log.info("Создаю менеджер наличности");
            // The cash manager works over the bill and coin stores; each onPermit callback records
            // a ProgramReject event through the bill statistic observer created just above.
            CashManager.setDefaultInstance(new BaseCashManager(cashAcceptorBox, coinAcceptorBox, new BaseCashManager.PermitListener() {
                @Override
                public void onPermit() {
                    statisticObserver.notify(ru.torteza.hardware.device.cashin.validator.statistics.Event.ProgramReject);
                }
            }));

            log.info("Мониторинг:");

            log.info("  Создаю наблюдателя статусов валидатора");
            // This observer runs in its own thread and is also added to the cash manager as a cash
            // device below.
            cashAcceptorObserver = new CashAcceptorStatusObserver(clientInterface, cashAcceptor);

            log.info("  Создаю обслуживающий поток");
            cashAcceptorObserverThread = new Thread(cashAcceptorObserver, "CashAcceptorObserverThread");
            threads.add(cashAcceptorObserverThread);

            log.info("Идентификация:");

            log.info("  Создаю наблюдателя инициализаций");
            CashAcceptorIdentificationListener acceptorSnListener =
                    new CashAcceptorIdentificationListener(clientInterface, cashAcceptor);
            log.info("  Подключаю наблюдателя к купюроприемнику");
            cashAcceptor.addStatusObserver(acceptorSnListener);

            log.info("Добавляю купюроприемник к менеджеру наличности");
            CashManager.getDefaultInstance().addCashDevice(cashAcceptor);
            
            log.info("Добавляю наблюдателя статусов купюроприемника к менеджеру наличности");
            // The observer is registered as a cash device alongside the validator it watches.
            CashManager.getDefaultInstance().addCashDevice(cashAcceptorObserver);

            log.info("Создаю монетоприемник");
            log.info("Учет купюр:");
            log.info("  Создаю обработчика инкассаций");

            // The coin acceptor is optional: without its configuration, or when the factory
            // returns null, startup continues with no default coin validator set.
            DeviceConfiguration<SerialPort> coinAccCfg = conf.getCoinAcceptorConfiguration();
            if (coinAccCfg != null) {
                // A dedicated "coin" logger writing log/coin.log and a view appender named
                // "cashinview" is configured before the device is created.
                createLoggerWithViewAppender("coin", "coin", "cashinview");
                coinAcceptor = CashInFactory.createInstance(coinAccCfg.getDeviceType(), coinAccCfg.getPort());
                if (coinAcceptor != null) {
                    log.info("Создаю поток обслуживания монетоприемника");
                    coinAcceptorThread = new Thread(coinAcceptor, "CoinAcceptorThread");
                    threads.add(coinAcceptorThread);
                    log.info("  Создаю наблюдателя за выдергиванием кассеты");
                    log.info("  Подключаю его к монетоприемнику");
                    // The same collection observer that already watches the bill validator.
                    coinAcceptor.addStatusObserver(moneyCollectionObserver);
                    log.info("  Создаю наблюдателя статусов");
                    CoinAcceptorStatusObserver caso = new CoinAcceptorStatusObserver(clientInterface);
                    log.info("  Подключаю его к монетоприемнику");
                    coinAcceptor.addStatusObserver(caso);
                    log.info("Идентификация:");
                    log.info("  Создаю наблюдателя инициализаций");
                    CashAcceptorIdentificationListener coinAcceptorSnListener =
                            new CashAcceptorIdentificationListener(clientInterface, coinAcceptor);
                    log.info("  Подключаю наблюдателя к монетоприемнику");
                    coinAcceptor.addStatusObserver(coinAcceptorSnListener);

                    CashManager.getDefaultInstance().addCashDevice(coinAcceptor);
                    CashDeviceManager.getInstance().setDefaultCoinValidator(coinAcceptor);
                } else {
                    log.error("Ошибка при создании монетоприеника");
                }
            } else {
                log.info("Монетоприемник отсутсвует");
            }
            log.info("Система приема денежных средств создана");

            log.info("*** Создаю систему мониторинга сети *******************");
            // Bit 1 of reboot is passed as a boolean, e.g. reboot = 3 gives true and reboot = 2
            // gives false.
            netObserver = new NetworkObserver((reboot & 1) > 0);
            netObserverThread = new Thread(netObserver, "NetObserverThread");
            threads.add(netObserverThread);
            // Registered on the connector so that connection results reach the observer.
            serverInterface.addNetObserver(netObserver);
            
            DeviceConfiguration<SerialPort> wdogCfg = conf.getWatchDogConfiguration();
            // With a configured section, the factory gets its type, port and settings; otherwise
            // the no-argument factory is tried, which the log text describes as a USB search.
            if (wdogCfg != null) {
                log.info("Тип сторожевого таймера: " + wdogCfg.getDeviceType());
                log.info("Параметры сторожевого таймера: " + conf.getWatchDogSettings());
                watchDog = WatchDogFactory.createInstance(wdogCfg.getDeviceType(), wdogCfg.getPort(),
                    conf.getWatchDogSettings());
            } else {
                log.info("Не найдена секция настройки сторожевого таймера. Пробую найти таймеры на шине USB");
                watchDog = WatchDogFactory.createInstance();
            }
            
            // A found watchdog reports its info to the server and is attached to the network
            // observer; without one, startup continues and the context later receives null.
            if (watchDog != null) {
                clientInterface.send(watchDog.getInfo());
                log.info("Сторожевой таймер найден: " + watchDog.getInfo());
                log.info("Подписываюсь на прослушку событий");
                netObserver.setWatchDog(watchDog);
            } else {
                log.error("Сторожевой таймер не обнаружен");
            }

            DeviceInfoSender dis = new DeviceInfoSender(clientInterface);

            // Only the serial scanner gets its own thread; keyboard and keyboard-event scanners
            // are installed without one, and the keyboard-event variant also needs a device
            // configuration.
            BarcodeScannerType bst = conf.getBarcodeScannerType();
            if (bst == BarcodeScannerType.Serial) {
                DeviceConfiguration<SerialPort> deviceConfiguration = conf.getBarcodeScannerConfiguration();
                if (deviceConfiguration != null) {
                    BaseBarcodeScanner bbs = BarcodeScannerFactory.createSerialScanner(
                            deviceConfiguration.getDeviceType(),
                            deviceConfiguration.getPort(), 
                            new BarcodeScannerOptions(), dis);
                    if (bbs != null) {
                        threads.add(new Thread(bbs, "BarcodeScanner"));
                        BarcodeScanner.setScanner(bbs);
                    }
                }
            } else if (bst == BarcodeScannerType.Keyboard) {
                BarcodeScanner.setScanner(
                        BarcodeScannerFactory.createKeyboardScanner(
                                new BarcodeScannerOptions(), dis));
            } else if (bst == BarcodeScannerType.KeyboardEvent) {
                DeviceConfiguration<SerialPort> deviceConfiguration = conf.getBarcodeScannerConfiguration();
                if (deviceConfiguration != null) {
                    BarcodeScanner.setScanner(
                            BarcodeScannerFactory.createKeyboardEventScanner(
                                    deviceConfiguration.getDeviceType(), 
                                    deviceConfiguration.getPort(), dis));
                }
            }
            
            // Falls back to a stub, so after this point BarcodeScanner.getScanner() is non-null.
            if (BarcodeScanner.getScanner() == null) {
                BarcodeScanner.setScanner(BarcodeScannerFactory.createScannerStub(null));
            }

            DeviceConfiguration<SerialPort> hopperCfg = conf.getCoinHopperConfiguration();
            // The hopper takes both coin stores and a payout manager; on success it becomes the
            // default hopper, which later decides whether the coin hopper input module receives
            // the coin store.
            if (hopperCfg != null) {
                log.info("Тип хоппера: " + hopperCfg.getDeviceType());
                BaseHopper baseHopper = HopperFactory.createInstance(hopperCfg.getDeviceType(), hopperCfg.getPort(),
                        coinAcceptorBox, flowDownCoinBox, new SimplePayoutManager(), new DeviceInfoSender(
                                clientInterface), new AppHopperStateListener(clientInterface));
                if (baseHopper != null) {
                    threads.add(new Thread(baseHopper, "HopperThread"));
                    log.info("Хоппер успешно создан");
                    Hopper.setDefaultHopper(baseHopper);
                } else {
                    log.info("Невозможно создать хоппер");
                }
            }
            
            PresentConfiguration pc = conf.getPresentConfiguration();
            if (pc != null) {
                log.info("Модуль выдачи подарков");
                log.info("Тип: " + pc.getType() + ", драйвер: " + pc.getDriver());
                // Only the "NetworkModule" type, compared case-insensitively, creates a dispenser;
                // any other type just logs its type and driver. setInstance receives the factory
                // result even when that is null.
                if ("NetworkModule".equalsIgnoreCase(pc.getType())) {
                    Dispenser dispenser = Factory.createNetwork(pc.getDriver(),
                            pc.getOptions(), pc.getNetworkOptions(),
                            new DispenserStatusListener(clientInterface), dis);
                    Dispenser.setInstance(dispenser);
                    if (dispenser != null) {
                        log.info("Модуль выдачи подарков создан.");
                        threads.add(new Thread(dispenser, "PresentDispencer"));
                    }
                }
            } else {
                log.info("Модуль выдачи подарков отсуствует");
            }
            
            // Installs a no-op keyboard when no extension keyboard instance is set, so callers
            // always find one.
            if (ExtKeyboard.getInstance() == null) {
                ExtKeyboard.setInstance(new VoidExtKeyboard());
            }
            
            log.info("Необходимость контроля ppp-содинения: " + conf.isPppUse());
            // With PPP in use, a watcher thread monitors the named connection; otherwise a fixed
            // modem state is sent once so the server knows a plain network link is in use.
            if (conf.isPppUse()) {
                log.info("Запускаю поток контроля ppp-соединения");
                threads.add(new Thread(new PppWatcher(conf.getPppName()), "PppWatcher"));
            } else {
                log.info("Оповещаю сервер об использовании сетевого подключения");
                clientInterface.sendModemState(new ModemState(null, 0, new Operator(1, ""), null, null, null));
            }
            
            log.info("Необходимость запроса баланса и уровня сигнала: " + conf.isUssdCheck());
            // Both modem checkers are created whenever a modem port is configured, whatever the
            // USSD check flag says; that flag is passed into the checker instead. The "modem"
            // logger writing log/add/modem.log is set up first.
            if (conf.getModemConfiguration() != null && conf.getModemConfiguration().getPort() != null) {
                log.info("Запускаю поток запроса информации о модеме и баланса");
                createLoggerWithViewAppender("modem", "add/modem", "modemview");
                ussdChecker = new UssdChecker(clientInterface,
                        new DateStore(conf.getApplicationDir() + "/data/ussd.obj"),
                        conf.getUssdRequest(), (SerialPort) conf.getModemConfiguration().getPort(),
                        conf.isUssdCheck());
                threads.add(new Thread(ussdChecker, "ModemBalanceChecker"));
                ussdChecker2 = new UssdChecker4Connector((SerialPort) conf.getModemConfiguration().getPort());
            }

            log.info("Запускаю наблюдателя сетевых интерфейсов:");
            threads.add(new Thread(new NetworkInterfaceObserver(clientInterface),
                    "NetworkInterfaceChecker"));

            log.info("************* Запуск основного приложения *************");
            log.info("Создаю локального слушателя статусов оборудования");
            
            // The state facade combines the queue, both coin and bill stores and the client
            // interface; the three registrations below feed it bill acceptor, printer and server
            // status.
            BaseFacadeEngine stateFacade = new BaseFacadeEngine(queue, cashAcceptorBox,
                    coinAcceptorBox, clientInterface);
            StateFacade.setEngine(stateFacade);

            cashAcceptor.addStatusObserver(stateFacade.getCashAcceptorListener());
            printerQueue.addObserver(stateFacade.getPrinterListener());
            serverInterface.addRemoteStatusObserver(stateFacade.getNetworkObserver());
            
            if (conf.getRendering() != null) {
                GuiOptions.setRendering(conf.getRendering());
            }

            TimeoutManager.setInstance(new DynamicTimeoutManager());
            
            log.info("************* Проверяю наличие сессионных данных ********************");
            // A keeper with a non-empty sum means money was inserted during a session that did not
            // finish.
            Keeper kp = Session.getInstance().getCurrentKeeper();
            if (kp != null && !kp.getSum().isEmpty()) {
                Pack pack = Session.getInstance().getPack();
                log.info("Обнаружен излишек " + kp);
                PackUtility.printPack("Последние данные", Session.getInstance().getPack());
                // Payment queued and pack null or payback type 1 or 2: nothing is sent. Payment
                // queued with another non-zero type, e.g. 3: a payment for the change is sent.
                // Payback type 0, or payment never queued: a cancelled payment is sent.
                if (Session.getInstance().isPaymentAddedToQueue() &&
                        (pack == null || pack.getPaybackType() == 1 || pack.getPaybackType() == 2)) {
                    log.info("Платеж был помещен в очередь платежей, не генерируем отмененый платеж");
                    //NOP
                } else if (Session.getInstance().isPaymentAddedToQueue() && 
                        pack != null && pack.getPaybackType() != 0) {
                    log.info("Платеж был помещен в очередь платежей, но осталась сдача. Генерируем платеж на сдачу");
                    PaymentHelper.sendFaultPayment(clientInterface, false);
                } else {
                    log.info("Генерируем отмененный платеж");
                    PaymentHelper.sendFaultPayment(clientInterface, true);
                }
                // The keeper is cleared once handled, whichever branch ran.
                Session.getInstance().setCurrentKeeper(null);
            }

            log.info("*** Создаю коннектор  ******************************");
            // Built last because it needs the cash manager, printer queue, client interface, jam
            // informer, watchdog and modem checker; the last two may be null.
            context = new HtmlConnectorApplicationContext(
                    CashManager.getDefaultInstance(),
                    printerQueue,
                    clientInterface,
                    jammInformer,
                    watchDog, 
                    ussdChecker2);

            // The command launcher and the safe-reboot singleton are notified of module type
            // changes by the context.
            context.addModuleTyteListener(commandLauncher);
            context.addModuleTyteListener(SafeReboot.getInstance());

            // The collection observer and both handlers get the context only now, because it did
            // not exist when they were built.
            moneyCollectionObserver.setContext(context);
            cashCollectionHandler.setApplicationContext(context);
            coinCollectionHandler.setApplicationContext(context);
            context.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
            moneyCollectionObserver.setConnector(context.getConnector());
            ProblemNotifier.setDefaultNotifier(new SimpleProblemNotifier(context));

            // The factory must be given the context before getModule is called below.
            InputModuleFactory.init(context);

            log.info("Подключаю слушатель инкассаций в сервисное меню");
            InputModule sp = InputModuleFactory.getModule(ProviderType.AdminProvider);
            // Only when the admin module exists are it and the context registered on the bill
            // acceptor, printer queue and connector; otherwise the context gets none of these
            // status registrations here.
            if (sp != null && sp instanceof AdminInputModule) {
                AdminInputModule ap = (AdminInputModule) sp;
                ap.setCollectionHandlers(cashCollectionHandler, coinCollectionHandler);
                cashAcceptor.addStatusObserver(ap);
                cashAcceptor.addStatusObserver(context);
                printerQueue.addObserver(ap);
                printerQueue.addObserver(context);
                serverInterface.addRemoteStatusObserver(ap);
                serverInterface.addRemoteStatusObserver(context);
                serverInterface.addNetObserver(ap);
                serverInterface.addNetObserver(context);
            }
            
            // The coin hopper module gets the coin store only when a default hopper was created
            // above.
            if (Hopper.getDefaultHopper() != null) {
                sp = InputModuleFactory.getModule(ProviderType.CoinHopperProvider);
                if (sp != null && sp instanceof CoinHopperInputModule) {
                    CoinHopperInputModule chim = (CoinHopperInputModule) sp;
                    chim.setCoinBox(coinAcceptorBox);
                }
            }
            // Whole seconds with truncation, e.g. 2999 ms gives 2.
            int startTime = (int) ((System.currentTimeMillis() - begin) / 1000);

            Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
            // Screen size formatted as width x height, e.g. "1280x1024".
            String res = (int) dim.getWidth() + "x" + (int) dim.getHeight();

            log.info("Время запуска приложения: " + startTime + " c");
            log.info("Информация об окружении: ");
            log.info("  Версия ПО                   : " + DaemonVersion.version);
            log.info("  Версия Java                 : " + SystemProp.getJavaVersion());
            log.info("  Версия OS                   : " + SystemProp.getOSName() + " "
                    + SystemProp.getOSVersion() + " " + SystemProp.getOSArch());
            log.info("  Домашняя директория         : " + conf.getApplicationDir());
            log.info("  Разрешение экрана           : " + res);

            // Disk, reboot and error-dump workers are added last; Rebooter uses the state facade's
            // display state listener.
            threads.add(new Thread(new DiskObserver(clientInterface), "DiskObserver"));
            threads.add(new Thread(new Rebooter(stateFacade.getDisplayStateLIstener()), "Rebooter"));
            threads.add(new Thread(new ErrorDumpProcessor(clientInterface), "ErrorDumpProcessor"));

            log.info("*** Запускаю потоки ***********************************");
            // Threads start in the order they were added, and only after all of the wiring above
            // is done.
            for (Thread t : threads) {
                log.info("Запускаю: " + t.getName());
                t.start();
            }
            log.info("Запускаю приложение");
            try {
                // A failure from here on is caught by the inner catch, which logs it and calls
                // stop without ending the process, unlike the outer catch.
                context.start();
                // событие старта не отправляется при запланированной перезагрузке
                if ((reboot & 0x40) == 0) {
                    // The cause key is built from reboot in hex, e.g. reboot = 0x12 gives
                    // "start.12" and reboot = 0 gives "start.0".
                    clientInterface.sendEvent(new Event(EventType.Start, 
                            "cause=" + AppB.get("start." + Integer.toHexString(reboot))
                            + ", app.st=" + startTime));
                }
                for (Event event: updateEvents) {
                    clientInterface.sendEvent(event);
                }

                // A stored update exception is reported to the server as an UpdateFault event
                // carrying its message.
                Object obj = DaemonUtil.readObject("_update_exception", true);
                if (obj != null && obj instanceof Exception) {
                    Exception ex = (Exception)obj;
                    clientInterface.sendEvent(new Event(EventType.UpdateFault, ex.getMessage()));
                }
                
                log.info("************* Запуск выполнен успешно *************");
                try {
                    // Called to create the validator singleton; a failure is only logged and does
                    // not undo the start.
                    FederalNumberValidator.getInstance();
                } catch (Exception ex) {
                    log.error(ex);
                }
            } catch (Throwable ex) {
                log.error("Ошибка при запуске приложения", ex);
                stop();
            }
        } catch (Throwable ex) {
            // Any failure before the context starts, such as a missing configuration or a device
            // that cannot be created, ends the process with exit code 1.
            log.error(ex, ex);
            System.exit(1);
        }
    }

    /**
     * Остановить приложение
     */
    @Override
    public void stop() {
        // Every thread is interrupted before any is joined, so all can wind down at once; join has
        // no timeout and waits for each in list order, and returns at once for a thread that never
        // started.
        if (threads != null) {
            for (Thread t : threads) {
                log.info("Останавливаю: " + t.getName());
                t.interrupt();
            }
            for (Thread t : threads) {
                try {
                    log.info("Ожидаю завершения: " + t.getName());
                    t.join();                    
                    log.info("Завершен: " + t.getName());
                } catch (Exception ex) {
                    log.error("Ошибка при завершение потока " + t.getName() + ", "
                            + ex.getMessage());
                }
            }
        }
        // The scheduler stops after the workers, cancelling pending periodic runs and interrupting
        // one that is running.
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        log.info("Останов приложения");
        // The context is stopped last, and only if start got far enough to create it.
        if (context != null) {
            context.stop();
        }
    }

    /**
     * Закрыть файлы хранилищ купюр и монет
     */
    public void closeFiles() {
        // Relies on start having created both stores.
        cashAcceptorBox.close();
        coinAcceptorBox.close();
    }
    
    /**
     * Gets the log4j logger of the given name and configures it with additivity off, the given
     * level, a daily rolling UTF-8 file log/<path>.log and a named view appender. Because log4j
     * keeps loggers by name, callers can ignore the return value and still reach the same logger
     * with Logger.getLogger(name).
     */
    private Logger createLoggerWithViewAppender(String name, String path, String appenderName,
                                                Level level) {

        Logger itemLogger = Logger.getLogger(name);
        itemLogger.setAdditivity(false);
        itemLogger.setLevel(level);
        
        DailyRollingFileAppender drfa = new DailyRollingFileAppender();
        drfa.setEncoding("UTF-8");
        drfa.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        // With path "add/modem" the file is log/add/modem.log; on rollover, older files get a
        // suffix of a dot and year-month-day.
        drfa.setFile(PathUtils.getPath("/log/" + path + ".log"));
        drfa.setDatePattern("'.'yyyy-MM-dd");
        drfa.activateOptions();
        itemLogger.addAppender(drfa);
        
        // The second appender uses the same layout and takes appenderName as its name, e.g.
        // "cashinview" or "modemview".
        ViewAppender va = new ViewAppender();
        va.setLayout(new PatternLayout("%d{ABSOLUTE} %5p [%t] %m%n"));
        va.setName(appenderName);
        itemLogger.addAppender(va);
        
        return itemLogger;
    }

    /**
     * Same as the four-argument version with the level fixed at INFO.
     */
    private Logger createLoggerWithViewAppender(String name, String path, String appenderName) {
       return createLoggerWithViewAppender(name, path, appenderName, Level.INFO);
    }
}
