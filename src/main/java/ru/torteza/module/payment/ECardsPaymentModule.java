/*
 * A cash payment module whose cancel first reports the cancellation to an AnswerListener. cancel
 * wraps the caller's intent so that, when the superclass processes it, answerListener receives
 * "Cancel" before the original intent runs.
 */
package ru.torteza.module.payment;

import org.apache.log4j.Logger;

import ru.torteza.app.context.ApplicationContext;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.FraudListener;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.gui.screen.popup.cbc.BasePinCodeScreen;
import ru.torteza.gui.screen.popup.dialog.custom.CompletePanel;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.intent.Intent;
import ru.torteza.reference.service.Service;

public class ECardsPaymentModule extends CashPaymentModule {

    private BasePinCodeScreen pinScreen;
    private ScreenListener listener;
    private Logger log;
    private Runnable cancelListener;
    private BaseKeeperListener keeperListener;
    private PayDetector payDetector;
    private Keeper cbcKeeper;
    private Sum max;
    private Service service;
    private CompletePanel commissionPanel;
    private FraudListener fraudListener;

    private AnswerListener answerListener;
    
    public ECardsPaymentModule(ApplicationContext context, AnswerListener answerListener) {
        super(context);
        // Receives the Cancel notification each time the wrapped intent is processed.
        this.answerListener = answerListener;
    }
    
    @Override
    public void cancel(final Intent intent) {
        // The wrapper keeps the caller's intent type through getType, so the superclass sees the
        // same type the caller passed.
        Intent locIntent = new Intent() {
            @Override
            public void process() {
                // Notification comes first, then the caller's intent runs.
                answerListener.onAction("Cancel");
                intent.process();
            }
            
            @Override
            public int getType() {
                return intent.getType();
            }
        };
        super.cancel(locIntent);
    }
 
}
