/*
 * Gives payout modules a common start: startPayout logs a localized message, makes this module the
 * context's current one and then calls the subclass's _startPayout; the base returns type 4 and
 * timeout -1, and cancel does nothing.
 */
package ru.torteza.module.payout;

import i18n.B;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.intent.Intent;
import ru.torteza.module.input.Environment;

public abstract class BasePayoutModule implements PayoutModule {

    protected ApplicationContext context;

    public BasePayoutModule(ApplicationContext context) {
        this.context = context;
    }

    @Override
    public final void startPayout(Environment environment) {
        Logger.getLogger("pay").info(B.get("Module.payout", environment.getLocale()));

        // Set before _startPayout, so the subclass runs with this module already current.
        context.setModule(this);

        _startPayout(environment);
    }


    /**
     * Запуск выплаты в конкретном модуле.
     *
     * @param environment окружение
     */
    protected abstract void _startPayout(Environment environment);

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public int getInactivityTimeout() {
        return -1;
    }

    @Override
    public void cancel(Intent intent) {

    }


}
