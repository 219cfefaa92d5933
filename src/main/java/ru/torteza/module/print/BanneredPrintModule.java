/*
 * Adds a "print" banner screen after printing: endPrint opens it instead of ending the
 * environment. The banner's actions open the search service, end the environment, or redirect to
 * another service. The inactivity timeout follows the phase of the flow: the TimeoutManager value
 * for this type at first, BasePrintModule's value while a print question is open, then the
 * manager's value again once all dialogs pass.
 */
package ru.torteza.module.print;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.AppEnvironment;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.intent.Intent;
import ru.torteza.module.ModuleHelper;
import ru.torteza.module.TimeoutManager;
import ru.torteza.module.input.Environment;
import ru.torteza.provider.ProviderType;

public class BanneredPrintModule extends ObsoletePrintModule {

    private static final String SCREEN_TYPE = "print";

    private ScreenListener listener = new LocalScreenListener();
    private CommonScreen    screen;
    /**
     * Lets the banner show at most once per module instance; a later endPrint ends the environment
     * at once.
     */
    private boolean         isFirstShow     = true;
    private volatile boolean redirect;

    private int timeout;

    public BanneredPrintModule(ApplicationContext context) {
        super(context);

        timeout = TimeoutManager.getInstance().getTimeout(getType());

        try {
            this.screen = CommonScreenStore.getScreen(SCREEN_TYPE);
        } catch (Exception ex) {
            log.error("Print module screen create exception -> " + ex.getMessage());
        }
    }

    @Override
    public int getInactivityTimeout() {
        return timeout;
    }

    @Override
    protected void _print(Environment environment) {
        super._print(environment);

        // The inherited flow opened a question dialog, so the timeout falls back to 120 until
        // afterPassedAllDialogs restores the manager's value.
        if (isShowingPrintDialog) {
            timeout = super.getInactivityTimeout();
        }
    }

    private void showScreen(Environment environment) {
        if (isFirstShow) {
            isFirstShow = false;
        } else {
            environment.getEndingModule().end(environment);
            return;
        }

        if (screen == null) {
            log.warn("Screen not create, skip show");
            environment.getEndingModule().end(environment);
            return;
        }

        log.info("------ Show screen: " + SCREEN_TYPE);

        // A false result, like a missing screen above, ends the environment so the flow does not
        // stall.
        boolean show = ModuleHelper.showScreen(context, screen, new HashMap<String, Object>(), environment, listener);

        if (!show) {
            environment.getEndingModule().end(environment);
        }
    }

    @Override
    protected void afterPassedAllDialogs() {
        UserAction.getInstance().update();

        timeout = TimeoutManager.getInstance().getTimeout(getType());
    }

    @Override
    protected void endPrint() {
        showScreen(environment);
    }

    private class LocalScreenListener extends ScreenAdapter {

        @Override
        public void onAction(String action, Map<String, Object> inputData, Runnable hook) {
            if ("Search".equals(action)) {
                AppEnvironment.getInstance().open(ProviderType.SearchService);
            } else {
                environment.getEndingModule().end(environment);
            }
        }

        public void onRedirect(int serviceId) {
            // Keeps whether the redirect went through; after printing, cancel lets the intent run
            // instead of ending the environment.
            redirect = ModuleHelper.redirect(serviceId, null, environment, context);
        }
    }

    @Override
    public void cancel(Intent intent) {
        // Before printing, the inherited cancel prints whatever is prepared. Afterwards, an intent
        // ends the environment unless a redirect succeeded, and no intent returns to the main
        // menu.
        if (!isPrinted) {
            super.cancel(intent);
        } else {
            if (intent != null) {
                if (environment !=  null && !redirect) {
                    environment.getEndingModule().end(environment);
                } else {
                    intent.process();
                }
            } else {
                context.toMainMenu();
            }
        }
    }
}
