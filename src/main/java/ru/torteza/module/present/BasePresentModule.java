package ru.torteza.module.present;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

/**
 * Base abstract class PresentModule configures tracking to the log,
 * cancellation of the process of receipt of gifts and installation current running module.
 *
 */
public abstract class BasePresentModule implements PresentModule {

    protected ApplicationContext context;

    /**
     * @param context - current application context
     */
    public BasePresentModule(ApplicationContext context) {
        this.context = context;
    }

    /**
     * Write on the log, set current module running context and call method _takePresent.
     */
    @Override
    public final void takePresent(Environment environment) {
        // Logs under the "pay" logger in the environment's locale, then registers this module as
        // the running one before the subclass hook runs, so a cancel arriving during handling
        // reaches this module.
        Logger.getLogger("pay").info(B.get("Module.present", environment.getLocale()));
        context.setModule(this);
        // Final template step: subclasses put their work in _takePresent and cannot skip the
        // logging or the context registration.
        _takePresent(environment);
    }

    /**
     * Module specific handling of the present.
     */
    protected abstract void _takePresent(Environment environment);

    @Override
    public int getType() {
        // Fixed module type code 10 for present modules.
        return 10;
    }

    @Override
    public void cancel(Intent intent) {
        //--- default implementation does nothing
    }

    @Override
    public int getInactivityTimeout() {
        // -1 is returned as the inactivity timeout by default; subclasses override it to set a
        // real value.
        return -1;
    }

}
