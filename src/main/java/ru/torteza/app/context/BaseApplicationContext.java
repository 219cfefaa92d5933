/*
 * Central application context: builds the GUI shell, the payment, payout, processing, print,
 * ending, entry and lock modules, and the module store with its listeners, then schedules the
 * inactivity return service. Every return to the main menu ends in the three-argument toMainMenu
 * with a service type, menu item and intent. That method starts the lock module when the terminal
 * state has an error code and the entry module otherwise. More store listeners can be added from a
 * properties file at construction.
 */
package ru.torteza.app.context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import ru.torteza.app.FrameStore;
import ru.torteza.app.context.handler.BarcodeListener;
import ru.torteza.app.state.StateFacade;
import ru.torteza.app.state.TerminalState;
import ru.torteza.app.task.TaskExecutor;
import ru.torteza.application.CurrentModuleTypeStore;
import ru.torteza.application.JammInformer;
import ru.torteza.application.SafeReboot;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.gui.screen.popup.dialog.DialogInterface;
import ru.torteza.gui.screen.popup.wait.WaitScreen;
import ru.torteza.gui.screen.shell.Shell;
import ru.torteza.gui.timeout.InactivityWather;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hardware.device.print.queue.PrinterQueue;
import ru.torteza.hardware.device.watchdog.WatchDog;
import ru.torteza.intent.Intent;
import ru.torteza.module.Module;
import ru.torteza.module.ModuleFactory;
import ru.torteza.module.ModuleStore;
import ru.torteza.module.ModuleTypeListener;
import ru.torteza.module.completive.MainCompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.ending.SimpleEndingModule;
import ru.torteza.module.entry.EntryModule;
import ru.torteza.module.entry.MenuEntryModule;
import ru.torteza.module.lock.GuiLockModule;
import ru.torteza.module.lock.LockModule;
import ru.torteza.module.payment.DispatchPaymentModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.payout.PayoutModuleDispatcher;
import ru.torteza.module.present.MainPresentModule;
import ru.torteza.module.print.ObsoletePrintModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;
import ru.torteza.srv.connector.ClientInterface;
import ru.torteza.system.util.BannerNotifier;
import ru.torteza.system.util.PathUtils;
import ru.torteza.system.util.fraud.FraudQueue;

public class BaseApplicationContext implements ApplicationContext {

    private Shell shell;
    private PrinterQueue printerQueue;
    private FraudQueue fraudQueue;
    private ClientInterface clientInterface;
    /**
     * The gui logger, detached from parent appenders in the constructor.
     */
    private Logger log;
    private ExecutorService contextExecutor;
    private WatchDog watchDog;
    
    /* Задачник */
    private TaskExecutor taskExecutor;

     /* Система модулей */

    private ModuleStore moduleStore;
    private EntryModule entryModule;
    private LockModule lockModule;
    private PaymentModule paymentModule;
    private PayoutModule payoutModule;
    private ProcessingModule processingModule;
    private PrintModule printModule;
    private EndingModule endingModule;

    public BaseApplicationContext(PrinterQueue printerQueue, ClientInterface clientInterface,
                                  FraudQueue fraudQueue, JammInformer jammInformer,
                                  WatchDog watchDog, ScheduledExecutorService scheduler) {
        // Only printerQueue, clientInterface and jammInformer are checked; scheduler is used at
        // the end of the constructor, so it must not be null either.
        if (printerQueue == null) {
            throw new IllegalArgumentException("Нуждаюсь в PrinterQueue");
        }
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ServerConnector");
        }
        if (jammInformer == null) {
            throw new IllegalArgumentException("Нуждаюсь в JammInformer");
        }
        log = Logger.getLogger("gui");
        log.setAdditivity(false);
        this.printerQueue = printerQueue;
        this.clientInterface = clientInterface;
        this.fraudQueue = fraudQueue;
        this.watchDog = watchDog;
        // The shell is given this context and placed in the main frame before the modules are
        // built. The default banner notifier wraps it, so that notifier can be registered as a
        // module store listener below.
        shell = ComponentFactory.getInstance().createShell();
        shell.setGuiContext(this);
        FrameStore.getFrame().getContentPane().add(shell.getPanel());
        BannerNotifier.setDefaultInstance(new BannerNotifier(shell));
        taskExecutor = new TaskExecutor(this);
        // Three worker threads, shared through getContextExecutor.
        contextExecutor = Executors.newFixedThreadPool(3);

        paymentModule = new DispatchPaymentModule(this);
        payoutModule = new PayoutModuleDispatcher(this);
        processingModule = ModuleFactory.getDefaultProcessingModule(this);
        printModule = new ObsoletePrintModule(this);
        endingModule = new SimpleEndingModule(this);
        // The entry module receives the modules built just above, so they must exist before this
        // call.
        entryModule = new MenuEntryModule(this, paymentModule,
                payoutModule, processingModule, printModule, endingModule,
                new MainPresentModule(this), new MainCompletiveModule(this));
        lockModule = new GuiLockModule(this);

        moduleStore = new ModuleStore();
        moduleStore.addListener(SafeReboot.getInstance());
        // The cast holds because entryModule was created as a MenuEntryModule above.
        moduleStore.addListener(((MenuEntryModule) entryModule).getEmptyUserActionsListener());
        moduleStore.addListener(BannerNotifier.getDefaultInstance());
        moduleStore.addListener(CurrentModuleTypeStore.getInstance());
        moduleStore.addListener(InactivityWather.getInstance());
        
        // Runs after the store exists because it adds more listeners to it; the return service is
        // scheduled last, first after 10 seconds and then every 2 seconds.
        initModulesChanges();

        //Return service
        scheduler.scheduleAtFixedRate(new ReturnService(this, moduleStore), 10, 2, TimeUnit.SECONDS);

    }

    @Override
    public ClientInterface getServerConnector() {
        return clientInterface;
    }

    @Override
    public PrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    @Override
    public FraudQueue getFraudQueue() {
        return fraudQueue;
    }

    @Override
    public ModuleStore getModuleStore() {
        return moduleStore;
    }

    public ExecutorService getContextExecutor() {
        return contextExecutor;
    }

    /**
     * Replaces the pool returned by getContextExecutor; the old pool is not shut down here.
     */
    public void setContextExecutor(ExecutorService contextExecutor) {
        this.contextExecutor = contextExecutor;
    }

    @Override
    public void toMainMenu() {
        // All overloads funnel into the three-argument toMainMenu, which chooses between the lock
        // and entry modules.
        toMainMenu(null, null);
    }

    @Override
    public void toMainMenu(Intent intent) {
        toMainMenu(null, null, intent);
    }

    @Override
    public void showScreen(ContentScreen screen) {
        shell.showContent(screen);
    }

    @Override
    public void showWait(WaitScreen waitScreen) {
        shell.showPopup(waitScreen);
    }

    @Override
    public void showDialog(DialogInterface dialogScreen) {
        dialogScreen.show(shell);
    }

    @Override
    public Shell getShell() {
        return shell;
    }

    @Override
    public WatchDog getWatchDog() {
        return watchDog;
    }

    @Override
    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }
    
    @Override
    public void setModule(Module module) {
        moduleStore.setModule(module);
    }

    public void toMainMenu(ServiceType st, MenuItem mi) {
        toMainMenu(st, mi, null);
    }

    /**
     * Возврат в главное меню; при ошибке состояния терминала запускается модуль блокировки
     *
     * @param st - услуга, передаваемая модулю входа
     */
    public void toMainMenu(ServiceType st, MenuItem mi, Intent intent) {
        log.info("Return to main menu");
        shell.showPopup(null);
        TerminalState state = StateFacade.getState();
        log.info("Current terminal state: " + state +
                (state.getErrorCode() != 0 ? "(fatal)" : ""));

        // Any nonzero error code sends the terminal to the lock module with that state, and the
        // service, menu item and intent are then ignored. With code 0 all three go to the entry
        // module.
        if (state.getErrorCode() != 0) {
            lockModule.start(state);
        } else {
            entryModule.start(st, mi, intent);
        }
    }

    /**
     * Инициализация обработчиков изменения модулей
     */
    private void initModulesChanges() {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(PathUtils.getAppHome() + "/resources/modules.properties"));
            Properties prop = new Properties();
            prop.load(fis);
            log.info("Load module change listeners");
            // Keys module.change.0.class to module.change.9.class are read in order, and the scan
            // stops at the first missing index. With keys 0, 1 and 3 only 0 and 1 load, and
            // indexes past 9 are never read.
            for (int i = 0; i < 10; i++) {
                String className = prop.getProperty("module.change." + i + ".class");
                if (className == null) {
                    break;
                }
                log.info("  Load class: " + className);
                try {
                    // Each class needs an accessible no-argument constructor; a failure, or a
                    // class that is not a ModuleTypeListener, is logged and the loop goes on to
                    // the next index.
                    Object obj = Class.forName(className).newInstance();
                    if (!(obj instanceof ModuleTypeListener)) {
                        throw new Exception("Class is not implement ModuleTypeListener");
                    }
                    ModuleTypeListener mtl = (ModuleTypeListener) obj;
                    log.info("  Add listener: " + mtl.getClass().getCanonicalName());
                    moduleStore.addListener(mtl);
                } catch (Exception ex) {
                    log.error("Can't create class: " + ex.getMessage());
                }
            }
        } catch (FileNotFoundException e) {
            // pass
        } catch (IOException ex) {
            // A missing file is skipped silently, while other read errors are only logged; in both
            // cases construction continues.
            log.info(ex, ex);
        } finally {
            // closeQuietly accepts null, which covers the case where the file never opened.
            IOUtils.closeQuietly(fis);
        }
        // Runs even when the file is missing or unreadable, since it is outside the try.
        BarcodeListener.setContext(this);
    }

    @Override
    public void toMainMenu(int targetId) {
        // The visitor walks the whole menu for the service id, and the menu item it holds is
        // passed on with no service type.
        MenuByServiceIdVisitor v = new MenuByServiceIdVisitor(targetId);
        MenuUtils.processMenu(v);
        toMainMenu(null, v.getMenuItem());
    }

    @Override
    public void toMainMenuGroup(int label) {
        // Same pattern by label: the visitor yields a service type, which is passed on with no
        // menu item.
        GroupByLabelVisitor visitor = new GroupByLabelVisitor(label);
        MenuUtils.processMenu(visitor);
        toMainMenu(visitor.getServiceType(), null);
    }

    @Override
    public boolean isCanRedirect() {
        // Redirect is allowed only while the current module's type is 1 or 2.
        return getModuleStore().getModule().getType() == 1 ||
               getModuleStore().getModule().getType() == 2;
    }
}
