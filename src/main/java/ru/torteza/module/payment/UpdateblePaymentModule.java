/*
 * A base payment module that can also take new data as a map of values.
 */
package ru.torteza.module.payment;

import java.util.Map;

import ru.torteza.app.context.ApplicationContext;

public abstract class UpdateblePaymentModule extends BasePaymentModule {

    public UpdateblePaymentModule(ApplicationContext context) {
        super(context);
    }

    public abstract void update(Map<String, Object> data);
}
