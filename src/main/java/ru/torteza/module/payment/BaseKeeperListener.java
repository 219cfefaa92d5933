/*
 * Reacts to changes in the cash keeper during a payment. Each update recalculates the sums through
 * the PayDetector and tells CashManager whether to stop taking bills. It then posts a ViewUpdater
 * to the AWT event queue, which refreshes the CommonSumScreen. The commission for the expected sum
 * is computed once, on the first update, and then reused. When autoFinishPayment is set and the
 * detector allows payment, the updater queues a "Next" action on the screen listener. updateLimits
 * changes the bounds and the required sum in the middle of a payment.
 */
package ru.torteza.module.payment;

import i18n.B;

import java.awt.EventQueue;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.LoggerId;
import ru.torteza.app.context.ApplicationContext;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.CashManager;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public class BaseKeeperListener implements KeeperObserver {

    private static final Logger log = LoggerId.PAY;
    private final CommonSumScreen css;

    /**
     * Both limits are passed to the sum screen. updateLimits replaces minLimit but keeps maxLimit
     * as given to the constructor.
     */
    private Sum minLimit;
    private Sum maxLimit;
    private final Service service;
    private final PayDetector detector;
    private final boolean autoFinishPayment;
    private final ScreenListener listener;
    private final ApplicationContext context;
    private final Locale locale;
    private final boolean allowReturn;

    /**
     * May be null. In that case getRequired falls back to the SMS sum alone, and the commission
     * estimate uses a fixed sum.
     */
    private Sum requireSum; //предполагаемо вводимая сумма
    /**
     * Commission for a full payment of the required sum. It is computed on the first update and is
     * not recomputed when requireSum changes later.
     */
    private Sum fullComm;


    public BaseKeeperListener(ApplicationContext context, Locale locale, CommonSumScreen css, Sum requireSum, Sum minLimit, Sum maxLimit, Service service,
                              PayDetector detector, boolean autoFinishPayment, ScreenListener listener, boolean allowReturn) {
        this.context = context;
        this.locale = locale;
        this.css = css;
        this.requireSum = requireSum;
        this.minLimit = minLimit;
        this.maxLimit = maxLimit;
        this.service = service;
        this.detector = detector;
        this.autoFinishPayment = autoFinishPayment;
        this.listener = listener;
        this.allowReturn = allowReturn;
    }

    public void updateLimits(Keeper keeper, Sum maxSum, Sum minSum, Sum newRequiredSum) {
        if (newRequiredSum != null) {
            this.requireSum = newRequiredSum;
        }
        detector.setMax(maxSum);
        detector.setMin(minSum);
        minLimit = minSum;
        // The part-payment calculation is used when the detector allows it for this keeper.
        // Otherwise calculate is used here, while update uses calculate2.
        SumResult sr = detector.canCalculatePayPartSumResult(keeper) ? detector.calculatePayPartSum(keeper) : detector.calculate(keeper);
        // Unlike update, canPay is not forced false for part payments here. fullComm is still null
        // if update has not yet run.
        EventQueue.invokeLater(new ViewUpdater(keeper, sr, fullComm, detector.canPay(sr)));
    }

    @Override
    public void update(Keeper keeper, Sum sum) {
        // Publishes the keeper to the session as the current one before any calculation.
        Session.getInstance().setCurrentKeeper(keeper);
        boolean canPayPart = detector.canCalculatePayPartSumResult(keeper);
        if (fullComm == null) {
            // A throwaway keeper holding one cashback card for the required sum, or for new
            // Sum(1000) when none is set. This prices the commission on a complete payment instead
            // of on the money inserted so far.
            Keeper k = new Keeper();
            k.addCashBackCard(new CashBackCard(0, this.requireSum == null ? new Sum(1000) : requireSum));  //TODO чтобы заглушки вообще не было
            fullComm = detector.canCalculatePayPartSumResult(k) ? detector.calculatePayPartSum(k).getCommission() : detector.calculate2(k).getCommission();
        }
        SumResult sr = canPayPart ? detector.calculatePayPartSum(keeper) : detector.calculate2(keeper);
        // Logs only once some money has been inserted.
        if (!keeper.getSum().isEmpty()) {
            log.info("--> Get sum : " + sum);
            log.info("Keeper      : " + keeper.getSum() + ", " + keeper);
            log.info("Amount      : " + sr);
        }

        // Bills are refused once the detector reports that the result has reached the service's
        // not-take-money amount.
        CashManager.getDefaultInstance().setNotTakeBills(detector.isDisableTakeBills(sr, service.getNotTakeMoneyReachesAmount()));

        // On the part-payment path canPay is always false, so auto-finish never fires for part
        // payments from this method.
        EventQueue.invokeLater(new ViewUpdater(keeper, sr, fullComm, detector.canPay(sr) && !canPayPart));
    }

    @Override
    public void notifyNoMoreNeed() {
        // The dialog is built and shown on the AWT event thread, with Ok as the only case.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                DialogScreen dialog = ComponentFactory.getInstance().createDialog(
                        DialogType.Info,
                        B.get("Provider.payment.keeper.no-need-more", locale),
                        20,
                        DC.cases(4, locale),
                        UserCase.Ok
                );

                dialog.show(context.getShell());
            }
        });
    }


    /**
     * Holds one calculation result for the event thread. The constructor's fullComm argument is
     * ignored; run reads the outer field when it executes.
     */
    private class ViewUpdater implements Runnable {
        private final Keeper keeper;
        private final SumResult sr;
        private final boolean canPay;

        public ViewUpdater(Keeper keeper, SumResult sr, Sum fullComm, boolean canPay) {
            this.keeper = keeper;
            this.sr = sr;
            this.canPay = canPay;
        }

        @Override
        public void run() {
            Sum addReqSumm = new Sum();
            if (detector.getSmsSum() != null) {
                addReqSumm = detector.getSmsSum();
            }
            // With no max-difference sum, the screen gets the operation sum and the required sum.
            // Otherwise the operation sum is shown as empty, and the required figure becomes the
            // max-difference sum plus any SMS sum.
            Sum mds = detector.getMaxDiffSum();
            if (mds == null || mds.isEmpty()) {
                // Return is offered when the result has no income or allowReturn is set. Cashback
                // cards are checked by CashMobuleHelper, which is told whether the keeper holds
                // any cash; a null keeper counts as none.
                css.updateSums(keeper.getSum(), detector.getOperationSum(), getRequired(addReqSumm), minLimit, maxLimit, sr,
                               fullComm,
                               canPay,
                               sr.getIncome().isEmpty() || allowReturn,
                               CashMobuleHelper.isAllowCBC(service, keeper==null? false : !keeper.getCashSum().isEmpty())
                );
            } else {
                css.updateSums(keeper.getSum(), new Sum(), mds.add(addReqSumm), minLimit, maxLimit, sr,
                               fullComm,
                               canPay,
                               sr.getIncome().isEmpty() || allowReturn,
                               CashMobuleHelper.isAllowCBC(service, keeper==null? false : !keeper.getCashSum().isEmpty())
                );
            }
            if (autoFinishPayment && canPay) {
                // A second invokeLater lets the screen update finish before "Next" is sent. The
                // completion callback is a no-op.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        listener.onAction("Next", null, new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                });
            }
        }

        /**
         * Example: requireSum 500 and SMS sum 10 give 510. With no requireSum and an SMS sum of 10
         * the result is 10. With neither it is null.
         */
        private Sum getRequired(Sum addReqSumm) {
            if (BaseKeeperListener.this.requireSum != null) {
                return BaseKeeperListener.this.requireSum.add(addReqSumm);
            } else if (!addReqSumm.isEmpty()) {
                return addReqSumm;
            } else return null;
        }

    }


    /**
     * Unlike updateLimits, this method accepts null and so clears the required sum. fullComm is
     * not recomputed.
     */
    public void setRequireSum(Sum requireSum) {
        this.requireSum = requireSum;
    }

}
