/*
 * Common base for payment modules. The final startPayment logs, registers the module as current
 * and clears the session's queued flag. It then either sends a zero-amount payment straight to
 * processing or hands over to the subclass's _startPayment. The class also offers subclasses a
 * payout delegation and a redirect to another service. The redirect goes through the environment's
 * redirect proxy when there is one, and otherwise searches the menu by service id. Redirect is
 * refused unless a subclass makes canRedirect return true.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.LoggerId;
import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.utils.menu.MenuByServiceIdVisitor;
import ru.torteza.gui.utils.menu.MenuUtils;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.Module;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.input.Environment;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public abstract class BasePaymentModule implements Module, PaymentModule {

    protected ApplicationContext context;
    /**
     * Never assigned in this class. _redirect checks it for null and then falls back to the menu
     * search and a null locale.
     */
    protected Environment environment;

    public BasePaymentModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public int getInactivityTimeout() {
        // Looks up the timeout by module type, which is 3 unless getType is overridden.
        return TimeoutManager.getInstance().getTimeout(getType());
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public final void startPayment(Environment environment, CommonSumScreen sumScreen) {
        LoggerId.PAY.info(B.get("Module.payment", environment.getLocale()));
        context.setModule(this);
        Session.getInstance().setPaymentAddedToQueue(false);
        Service service = environment.getMenuItem().getService();
        // Zero-amount services skip cash entry. The pack gets an empty keeper if it has none, is
        // flagged as zero amount, and processing runs at once.
        if (service.isSendZeroAmount()) {
            LoggerId.PAY.info(B.get("Module.payment.sendzeroamount", environment.getLocale()));
            Pack pack = Session.getInstance().getPack();
            if (pack.getKeeper() == null)
                pack.setKeeper(new Keeper());
            pack.setZeroAmount(true);
            environment.getProcessingModule().process(environment);
        } else {
            // No external keeper observer is passed on this path.
            _startPayment(environment, sumScreen, null);
        }
    }

    @Override
    public void startPaymentByCash(Environment environment, CommonSumScreen sumScreen) {

    }

    protected abstract void _startPayment(Environment environment, CommonSumScreen sumScreen, KeeperObserver externalObserver);

    protected void startPayout(Environment environment) {
        environment.getPayoutModule().startPayout(environment);
    }

    @Override
    public boolean cancelRequest() {
        return false;
    }


    /**
     * The base refuses redirects, so _redirect returns early unless an override returns true.
     */
    public boolean canRedirect() {
        LoggerId.PAY.info("BasePaymentModule: canRedirect: false");
        return false;
    }

    protected void _redirect(int serviceId) {
        final Logger log = LoggerId.PAY;
        if (!canRedirect()) {
            log.info("Redirect is disable. CashKeeper is not empty");
            return;
        }
        log.info("Requested redirect to service: " + serviceId);
        // A redirect proxy takes priority over the menu search.
        if (environment != null && environment.getRedirectProxy() != null) {
            environment.getRedirectProxy().redirect(serviceId, null);
        } else {
            MenuItem mi = null;
            try {
                // The visitor looks for the menu item with this service id. The
                // Module.input.redirect.childs property, true by default, is passed as its second
                // argument. An exception during the search is logged and treated as not found.
                MenuByServiceIdVisitor mbsiv = new MenuByServiceIdVisitor(serviceId, AppDefaults.getInstance().getBooleanProperty("Module.input.redirect.childs", true));
                MenuUtils.processMenu(mbsiv);
                mi = mbsiv.getMenuItem();
            } catch (Exception e) {
                log.error(e, e);
            }
            if (mi != null) {
                log.info("Found service: " + mi.getService().getName());
                // The keeper is only logged; open receives just the menu item.
                Keeper k = Session.getInstance().getPack().getKeeper();
                log.info("Redirect with keeper: " + k);
                AppEnvironment.getInstance().open(mi, null);
            } else {
                // Reports the missing target through ProblemNotifier, then shows the user an error
                // dialog with Ok.
                ProblemNotifier.notifyProblemOnce("Redirect to service " + serviceId + " not found");
                log.info("Service not found, show dialog");
                // With no environment the locale is null, and B.get receives null.
                Locale locale = environment != null ? environment.getLocale() : null;
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Error,
                        B.get("Module.input.redirect.notfound", locale),
                        10,
                        DC.cases(8, locale),
                        UserCase.Ok
                );
                context.showDialog(dialog);
            }
        }
    }
}
