/*
 * Observes keeper changes during a payment and recomputes the sum result each time, using the
 * part-payment calculation when the detector allows it. The result is shown on the sum screen
 * through the AWT event queue. When auto-finish is on and the sum is payable, a Next action is
 * sent to the screen listener after the update.
 */
package ru.torteza.module.payment;

import java.awt.EventQueue;

import org.apache.log4j.Logger;

import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;
import ru.torteza.cash.unit.CashBackCard;
import ru.torteza.gui2.screen.CommonSumScreen;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.reference.service.Service;
import ru.torteza.service.comission.SumResult;

public class CurrencyKeeperListener implements KeeperObserver {
    // Текущая визуализация
    private CommonSumScreen css;
    private Sum operSum;
    private Sum requireSum;
    /**
     * Commission for the full required sum, computed on the first update and then reused.
     */
    private Sum fullComm;
    private Service service;
    private PayDetector detector;
    private boolean autoFinishPayment;
    private ScreenListener listener;

    private Logger log;

    CurrencyKeeperListener(CommonSumScreen css,
                           Sum operSum,
                           Sum requireSum, Service service,
                           PayDetector detector,
                           boolean autoFinishPayment,
                           ScreenListener listener) {
        this.css = css;
        this.operSum = operSum;
        this.requireSum = requireSum;
        this.service = service;
        this.detector = detector;
        this.autoFinishPayment = autoFinishPayment;
        this.listener = listener;
        log = Logger.getLogger("pay");
    }

    public void update(Keeper keeper, Sum input) {
        // Each update makes this keeper the session's current keeper.
        Session.getInstance().setCurrentKeeper(keeper);
        boolean canPayPart = detector.canCalculatePayPartSumResult(keeper);
        if (fullComm == null) {
            Keeper k = new Keeper();
            // Commission is estimated on a keeper holding only one cash-back card worth
            // requireSum, or 1000 when no required sum exists, so the screen can show the full
            // commission before enough money arrives.
            k.addCashBackCard(new CashBackCard(0, requireSum == null ? new Sum(1000) : requireSum));
            fullComm = detector.canCalculatePayPartSumResult(k) ? detector.calculatePayPartSum(k).getCommission() :
                    detector.calculate(k).getCommission();
        }
        SumResult sr = canPayPart ? detector.calculatePayPartSum(keeper)
                : detector.calculate(keeper);
        if (!keeper.getSum().isEmpty()) {
            log.info("--> Get sum : " + input);
            log.info("Keeper      : " + keeper.getSum() + ", " + keeper);
            log.info("Amount      : " + sr);
        }
        // The screen shows the outgoing sum with commission added, and zero commission and
        // provider sums.
        SumResult viewResult = new SumResult(sr.getCash(), sr.getCashLess(),
                sr.getOut().add(sr.getCommission()),
                new Sum(),
                new Sum(),
                sr.getChange(), Session.getInstance().getPack().getProviderFee(), null);
        EventQueue.invokeLater(new ViewUpdater(keeper, viewResult,
                detector.canPay(sr) && !canPayPart));
    }

    public void notifyNoMoreNeed() {
    }

    private class ViewUpdater implements Runnable {
        private Keeper keeper;
        private SumResult sr;
        private boolean canPay;

        ViewUpdater(Keeper keeper, SumResult sr, boolean canPay) {
            this.keeper = keeper;
            this.sr = sr;
            this.canPay = canPay;
        }

        public void run() {
            css.updateSums(keeper.getSum(),
                    operSum, requireSum, null, null, sr,
                    fullComm, canPay, sr.getIncome().isEmpty(), CashMobuleHelper.isAllowCBC(service, !keeper.getCashSum().isEmpty()));
            if (autoFinishPayment && canPay) {
                // Next is posted as a later event so that it runs after this screen update, with a
                // completion callback that does nothing.
                EventQueue.invokeLater(new Runnable() {
                    public void run() {
                        listener.onAction("Next", null, new Runnable() {
                            public void run() {
                            }
                        });
                    }
                });
            }
        }
    }
}
