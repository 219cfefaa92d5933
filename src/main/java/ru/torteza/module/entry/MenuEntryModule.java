/*
 * Entry module that shows the main menu and starts services picked from it. The constructor
 * registers a listener with AppEnvironment and builds a chain of menu listeners whose head is set
 * on the menu screen and whose tail, StartPaymentListener, calls PaymentHelper.run with every
 * module it was given. start resets devices and locale and then builds the menu on the AWT event
 * thread. After the menu is shown it either starts the given menu item directly or opens a default
 * service when the keeper holds no change. defaultLocale is shared state: start and language
 * selection write it, and every PaymentHelper.run call reads it.
 */
package ru.torteza.module.entry;

import i18n.B;

import java.awt.EventQueue;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.AppEnvironmentAdapter;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.context.PaymentHelper;
import ru.torteza.app.session.Session;
import ru.torteza.app.state.StateFacade;
import ru.torteza.application.CashAccMenuListener;
import ru.torteza.application.CashDispMenuListener;
import ru.torteza.application.DelayMenuListener;
import ru.torteza.application.EmptyUserActionsListener;
import ru.torteza.application.PrinterMenuListener;
import ru.torteza.application.WarningMenuListener;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.content.menu.MenuListener;
import ru.torteza.gui.screen.content.menu.MenuParams;
import ru.torteza.gui.screen.content.menu.MenuScreen;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.utils.menu.GroupByLabelVisitor;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.hdw.dev.keyboard.ExtKeyboard;
import ru.torteza.intent.Intent;
import ru.torteza.media.MediaPlayer;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.completive.CompletiveModule;
import ru.torteza.module.ending.EndingModule;
import ru.torteza.module.payment.PaymentModule;
import ru.torteza.module.payout.PayoutModule;
import ru.torteza.module.present.PresentModule;
import ru.torteza.module.print.PrintModule;
import ru.torteza.module.processing.ProcessingModule;
import ru.torteza.module.reinit.BaseReinitModule;
import ru.torteza.module.reinit.ReinitModule;
import ru.torteza.provider.ProviderType;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;
import ru.torteza.reference.service.ServiceType;

public class MenuEntryModule extends BaseEntryModule {

    private static final Logger  log = Logger.getLogger("gui");

    private final ApplicationContext context;
    private final PaymentModule paymentModule;
    private final ProcessingModule processingModule;
    private final PrintModule printModule;
    private final PayoutModule payoutModule;
    private final EndingModule endingModule;
    private final PresentModule presentModule;
    private final CompletiveModule completiveModule;

    private final MenuScreen menuScreen;
    private final StartPaymentListener startPaymentListener;
    private final PrinterMenuListener printerMenuListener;
    private final DelayMenuListener delayMenuListener;
    private final WarningMenuListener warningMenuListener;
    private final CashDispMenuListener cashDispMenuListener;
    private final CashAccMenuListener accMenuListener;
    private final ReinitModule reinitModule;
    private final EmptyUserActionsListener emptyUserActionsListener;
    /**
     * Null until start or onLangSelection sets it; it is passed as the locale to every payment
     * started from this module.
     */
    private Locale defaultLocale;

    public MenuEntryModule(ApplicationContext context,
            PaymentModule paymentModule, PayoutModule payoutModule,
            ProcessingModule processingModule, PrintModule printModule,
            EndingModule endingModule, PresentModule presentModule,
            CompletiveModule completiveModule) {
        this.context = context;
        this.paymentModule = paymentModule;
        this.payoutModule = payoutModule;
        this.processingModule = processingModule;
        this.printModule = printModule;
        this.endingModule = endingModule;
        this.presentModule = presentModule;
        this.completiveModule = completiveModule;
        this.reinitModule = new BaseReinitModule(context);

        AppEnvironment.getInstance().addListener(new LocalAppEnvListener());

        menuScreen = ComponentFactory.getInstance().createMenu();
        startPaymentListener = new StartPaymentListener();

        // Built from the tail back: each listener is given the one created just before it, so the
        // order from the head is cash acceptor, cash dispenser, delay, printer, warning, then
        // StartPaymentListener.
        warningMenuListener = new WarningMenuListener(context,
                startPaymentListener);
        printerMenuListener = new PrinterMenuListener(context,
                warningMenuListener);
        delayMenuListener = new DelayMenuListener(context,
                printerMenuListener);
        cashDispMenuListener = new CashDispMenuListener(context,
                delayMenuListener);
        accMenuListener = new CashAccMenuListener(context,
                cashDispMenuListener);

        // The screen is given only the head of the chain, accMenuListener.
        menuScreen.setListener(accMenuListener);
        emptyUserActionsListener = new EmptyUserActionsListener(
                context.getServerConnector());
    }

    /**
     * Shows the menu screen with whatever params it already holds; unlike start, it does not
     * rebuild MenuParams or reset the locale.
     */
    @Override
    public void restore() {
        ModuleHelper.releaseDevices();
        ExtKeyboard.getInstance().disable();
        menuScreen.restore();
        context.showScreen(menuScreen);
        context.setModule(this);
    }

    /**
     * The menu is built in showMenu on the AWT event thread, either directly or through
     * invokeLater, so start may return before the menu is shown.
     */
    @Override
    public void start(final ServiceType st, final MenuItem mi, final Intent i) {
        ModuleHelper.releaseDevices();
        ExtKeyboard.getInstance().disable();
        defaultLocale = ModuleHelper.getDefaultLocale();
        MediaPlayer.getInstance().setLocale(defaultLocale);
        MediaPlayer.getInstance().play("hello.mp3");
        DC.setLocale(defaultLocale);
        // Language selection is sent to the head of the chain with the locale string just read,
        // for example "ru_RU".
        accMenuListener.onLangSelection(defaultLocale.toString());
        if (EventQueue.isDispatchThread()) {
            showMenu(st, mi, i);
        } else {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    showMenu(st, mi, i);
                }
            });
        }
    }

    /**
     * Fills MenuParams from ReferenceManager plus the keeper's change and the change timeout; a
     * keeper of null gives a null change.
     */
    private void showMenu(ServiceType st, MenuItem mi, Intent i) {
        try {
            ReferenceManager refm = ReferenceManager.getInstance();
            Keeper ck = Session.getInstance().getCurrentKeeper();
            Sum change = ck == null ? null : ck.getSum();

            MenuParams mp = new MenuParams();
            mp.setMenu(refm.getMenu());
            mp.setStates(refm.getMenuItemStates());
            mp.setDealer(refm.getDealer());
            mp.setContacts(refm.getContacts());
            mp.setPoint(refm.getPoint());
            mp.setPointOptions(refm.getPointOptions());
            mp.setLocale(defaultLocale);
            mp.setChange(change);
            mp.setChangeTimeout(ChangeCancelManager.getTimeout());
            mp.setStartGroup(st);
            mp.setIntentType(i != null ? i.getType() : null);

            menuScreen.setMenu(mp);
            menuScreen.toRootLayer();
            context.showScreen(menuScreen);
        } catch (Exception ex) {
            log.error("Can't get menu", ex);
            ModuleHelper.showModuleErrorDialog(context,
                    30,
                    B.get("Module.entry.create.menu"), null);
            log.error(ex, ex);
        }
        // The module is made current even when the menu failed, so the item or default-service
        // step below still runs.
        context.setModule(this);

        if (mi != null) {
            // A given menu item goes straight to StartPaymentListener, so it does not pass through
            // the listeners ahead of it in the chain.
            startPaymentListener.onUserAction(mi, null);
        } else {
            toPostEntryStart();
        }
    }

    /**
     * Checks each menu item state marked DefaultService and, while the keeper holds no change,
     * looks up that service's menu item and starts it. Any exception is caught and ignored without
     * logging.
     */
    private void toPostEntryStart() {
        try {
            MenuItemState[] states = ReferenceManager
                    .getInstance().getMenuItemStates();
            if (states != null) {
                for (MenuItemState mis : states) {
                    if (ButtonStatus.DefaultService
                            .equals(mis.getButtonStatus())) {
                        Keeper keeper
                                = Session.getInstance().getCurrentKeeper();
                        // A null keeper, a null sum or an empty sum all count as no change;
                        // otherwise the default service is only logged as refused.
                        if (keeper == null
                                || keeper.getSum() == null
                                || keeper.getSum().isEmpty()) {
                            MenuByServiceIdVisitor visitor
                                    = new MenuByServiceIdVisitor(
                                            mis.getServiceId(), false);
                            MenuUtils.processMenu(visitor);
                            if (visitor.getMenuItem() != null) {
                                log.info("Open default service: "
                                        + visitor.getMenuItem()
                                        .getService().getName());
                                startPaymentListener.onUserAction(
                                        visitor.getMenuItem(), null);
                            }
                        } else {
                            log.info(
                                    "Can't open default service: Keeper is not empty");
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public EmptyUserActionsListener getEmptyUserActionsListener() {
        return emptyUserActionsListener;
    }

    /**
     * Tail of the menu listener chain; payments and providers started here use the current
     * defaultLocale and all modules passed to the outer constructor.
     */
    private class StartPaymentListener implements MenuListener {

        @Override
        public void onUserAction(MenuItem menuItem, Map<String, Object> data) {
            // The last-but-one flag is true when bit 0 of the state's warning mask is set, for
            // example mask 3 gives true and mask 2 gives false.
            PaymentHelper.run(menuItem, context,
                    defaultLocale, MenuEntryModule.this,
                    paymentModule, payoutModule,
                    processingModule, printModule, endingModule,
                    reinitModule, presentModule, completiveModule,
                    (StateFacade.getState().getWarningMask() & 1) > 0,
                    data, null);
        }

        @Override
        public Locale onLangSelection(String lang) {
            log.info("Set lang: " + lang);
            // "en_US" gives Locale("en", "US"); "en" has no country part, so the country is taken
            // from the current defaultLocale, which therefore must already be set.
            String[] split = lang.split("_");
            defaultLocale = new Locale(split[0], split.length > 1
                    ? split[1]
                    : defaultLocale.getCountry());
            MediaPlayer.getInstance().setLocale(defaultLocale);
            DC.setLocale(defaultLocale);
            return defaultLocale;
        }

        @Override
        public void onRedirect(int serviceId) {
        }

        @Override
        public void onProvider(ProviderType type) {
            log.info("Open provider: " + type);
            PaymentHelper.run(type, context, defaultLocale,
                    MenuEntryModule.this, paymentModule, payoutModule,
                    processingModule, printModule, endingModule, reinitModule,
                    presentModule, completiveModule,
                    (StateFacade.getState().getWarningMask() & 1) > 0,
                    null, null);
        }

        @Override
        public void onUserAction(String action) {
            // "complaint" opens the service whose id is in the Service.complaint.id setting,
            // through this listener's own onUserAction; a missing setting or a missing menu item
            // is only logged.
            if ("complaint".equals(action)) {
                Integer id = AppDefaults.getInstance()
                        .getIntegerValue("Service.complaint.id");
                if (id == null) {
                    log.error("ID of complaint service not set");
                } else {
                    MenuByServiceIdVisitor visitor = new MenuByServiceIdVisitor(id);
                    MenuUtils.processMenu(visitor);
                    if (visitor.getMenuItem() != null) {
                        onUserAction(visitor.getMenuItem(), null);
                    } else {
                        log.error("Can't find service with CODE = " + id);
                    }
                }
            }
            else if("menu-screen-exit".equals(action)){
                // "menu-screen-exit" counts one screen opening in emptyUserActionsListener; any
                // other action string is ignored.
                emptyUserActionsListener.incScreenOpen();
            }
        }
    }

    /**
     * Registered with AppEnvironment in the constructor. Providers start directly through
     * PaymentHelper.run, while menu items and user actions enter the listener chain at
     * delayMenuListener, after the two cash listeners.
     */
    private class LocalAppEnvListener extends AppEnvironmentAdapter {

        @Override
        public void open(ProviderType type, Map<String, Object> data) {
            log.info("Open provider: " + type);
            PaymentHelper.run(type, context, defaultLocale,
                    MenuEntryModule.this, paymentModule, payoutModule,
                    processingModule, printModule, endingModule, reinitModule,
                    presentModule, completiveModule,
                    (StateFacade.getState().getWarningMask() & 1) > 0,
                    data, null);
        }

        @Override
        public void open(ProviderType type) {
            open(type, (Map<String, Object>) null);
        }

        @Override
        public void open(MenuItem menuItem) {
            log.info("Open menuItem: " + menuItem);
            delayMenuListener.onUserAction(menuItem, null);
        }

        @Override
        public void open(MenuItem menuItem, Map<String, Object> data) {
            log.info("Open menuItem: " + menuItem + " " + data);
            delayMenuListener.onUserAction(menuItem, data);
        }

        @Override
        public void open(Integer label) {
            // A null label does nothing. The group is only opened when the keeper holds no change,
            // and only if GroupByLabelVisitor finds a service type for the label.
            if (label != null) {
                Keeper ck = Session.getInstance().getCurrentKeeper();
                Sum change = ck == null ? null : ck.getSum();

                if (change == null || change.isEmpty()) {
                    GroupByLabelVisitor visitor
                            = new GroupByLabelVisitor(label);
                    MenuUtils.processMenu(visitor);
                    if (visitor.getServiceType() != null) {
                        try {
                            menuScreen.toServiceType(visitor.getServiceType());
                            context.showScreen(menuScreen);
                        } catch (Exception ex) {
                            ModuleHelper.showModuleErrorDialog(context,
                                    30,
                                    B.get("Module.entry.create.menu"), null);
                            log.error(ex, ex);
                        }
                    }
                }
            }
        }

        @Override
        public void open(ServiceType type) {
            try {
                menuScreen.toServiceType(type);
                context.showScreen(menuScreen);
            } catch (Exception ex) {
                ModuleHelper.showModuleErrorDialog(context,
                        30,
                        B.get("Module.entry.create.menu"), null);
                log.error(ex, ex);
            }
        }

        @Override
        public void setLocale(Locale locale) {
            // Only logs; defaultLocale is not changed here.
            log.info("Set locale: " + locale);
        }

        @Override
        public void onUserAction(String action) {
            delayMenuListener.onUserAction(action);
        }
    }
}
