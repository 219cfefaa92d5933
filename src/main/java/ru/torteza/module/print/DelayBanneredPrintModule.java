/*
 * Shows the "print" banner screen before printing rather than after, for a configured delay. When
 * Module.print.delay is above zero, the first _print call only shows the banner. A redirect from
 * the banner, or a later _print, runs the inherited print flow, and endPrint then either redirects
 * to the chosen service or ends the environment. With a delay of 0 or less, or when the screen is
 * missing or cannot be shown, printing starts at once.
 */
package ru.torteza.module.print;

import java.util.HashMap;

import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.input.Environment;

public class DelayBanneredPrintModule extends ObsoletePrintModule {

    /**
     * Read once when the class is initialised. For example, 30 makes getInactivityTimeout return
     * 30 for the whole module, while 0 skips the banner and uses the TimeoutManager value.
     */
    private static final int DELAY = AppDefaults.getInstance().getIntegerValue("Module.print.delay", 0);
    private static final String SCREEN_TYPE = "print";

    private ScreenListener listener = new LocalScreenListener();
    private CommonScreen   screen;
    private boolean        isFirstShow = true;
    private volatile boolean redirect;
    private int             serviceId;

    public DelayBanneredPrintModule(ApplicationContext context) {
        super(context);

        try {
            this.screen = CommonScreenStore.getScreen(SCREEN_TYPE);
        } catch (Exception ex) {
            log.error("Print module screen create exception -> " + ex.getMessage());
        }
    }

    @Override
    protected void _print(Environment environment) {
        this.environment = environment;

        showScreen(environment);
    }

    @Override
    public int getInactivityTimeout() {
        if (DELAY > 0) {
            return DELAY;
        } else {
            return TimeoutManager.getInstance().getTimeout(getType());
        }
    }

    private void showScreen(Environment environment) {
        // Only the first call with a positive delay shows the banner; the redirect listener's
        // call, or any later one, goes straight to the inherited flow.
        if (DELAY > 0 && isFirstShow) {
            isFirstShow = false;
        } else {
            super._print(environment);
            return;
        }

        if (screen == null) {
            log.warn("Screen not create, skip show");
            super._print(environment);
            return;
        }

        log.info("------ Show screen: " + SCREEN_TYPE);

        boolean show = ModuleHelper.showScreen(context, screen, new HashMap<String, Object>(), environment, listener);

        if (!show) {
            super._print(environment);
        }
    }

    @Override
    protected void endPrint() {
        // The redirect is attempted only after the print flow has finished; if it fails, the
        // environment ends as usual.
        if (redirect && ModuleHelper.redirect(serviceId, null, environment, context)) {
            return;
        }

        environment.getEndingModule().end(environment);
    }

    private class LocalScreenListener extends ScreenAdapter {
        public void onRedirect(int serviceId) {
            // Records the chosen service and restarts _print, which now skips the banner and
            // prints; endPrint performs the redirect afterwards.
            redirect = true;
            DelayBanneredPrintModule.this.serviceId = serviceId;
            DelayBanneredPrintModule.this._print(environment);
        }
    }

    @Override
    public void cancel(Intent intent) {
        // Only the print question dialogs have decided what to print; on the pre-print screen
        // nothing is decided yet.
        if (!isPrinted && isShowingPrintDialog) {
            super.cancel(intent);
        } else {
            if (intent != null) {
                if (environment !=  null && !redirect) {
                    // On the pre-print screen (the timeout) or once printed, and not redirecting,
                    // cancel runs the print flow without the screen.
                    super._print(environment);
                } else {
                    intent.process();
                }
            } else {
                context.toMainMenu();
            }
        }
    }
}
