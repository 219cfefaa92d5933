/*
 * Base for completive modules: start logs a localized entry message, registers this module as the
 * context's current module, then hands control to the subclass through _start. cancel does
 * nothing.
 */
package ru.torteza.module.completive;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

public abstract class BaseCompletiveModule implements CompletiveModule {

    protected ApplicationContext context;

    public BaseCompletiveModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public void cancel(Intent intent) { }

    @Override
    public void start(Environment env) {
        Logger.getLogger("pay").info(B.get("Module.completive",env.getLocale()));
        // The module is registered before _start, so the context already treats it as current when
        // the subclass navigates or shows dialogs.
        context.setModule(this);
        _start(env);
    }

    protected abstract void _start(Environment env);

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public int getInactivityTimeout() {
        return -1;
    }
}
