/*
 * The contract a screen flow uses to start a payment, or a cash payment specifically, and to
 * cancel it.
 */
package ru.torteza.module.payment;

import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.module.input.Environment;

public interface PaymentModule {
    public void startPayment(Environment environment, CommonSumScreen infoScreen);
    public void startPaymentByCash(Environment environment, CommonSumScreen infoScreen);
    /**
     * Returns whether the cancel request was accepted.
     */
    public boolean cancelRequest();
}
