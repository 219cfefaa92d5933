/*
 * print logs a localized message to the "pay" logger, registers the module as the context's
 * current one, then hands off to the subclass's _print. The type is fixed at 11, and the
 * inactivity timeout is 120 unless overridden.
 */
package ru.torteza.module.print;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

public abstract class BasePrintModule implements PrintModule {

    protected ApplicationContext context;

    public BasePrintModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public final void print(Environment environment) {
        Logger.getLogger("pay").info(B.get("Module.print", environment.getLocale()));
        context.setModule(this);
        _print(environment);
    }

    protected abstract void _print(Environment environment);

    @Override
    public int getType() {
        return 11;
    }

    @Override
    public void cancel(Intent intent) {
        //--- default implementation does nothing
    }

    @Override
    public int getInactivityTimeout() {
        return 120;
    }
}
