/*
 * Decides whether a proposed coin set may be paid out as change. It checks the set against the
 * point's coin-count limit, the allowed unpaid remainder, and a percentage of the inserted sum; a
 * ReferenceException while reading these options allows the payout.
 */
package ru.torteza.application;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.hopper.PayoutManager;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;

/**
 * Принимает решение о возможности выдачи сдачи,
 * анализируя набор монет к выдаче,
 * сумму к выдаче и внесенную сумму.
 *
 */
public class SimplePayoutManager implements PayoutManager {

    private Logger log = Logger.getLogger("pay");

    @Override
    public boolean canGive(Map<CashUnit, Integer> set, int sumPayout, int sumIncome) {
        if (set == null || set.isEmpty()) {
            return false;
        }
        int count = 0;
        int setSum = 0;
        for (CashUnit cu : set.keySet()) {
            int cnt = set.get(cu);
            count += cnt;
            // Value of the set in basic units: each nominal multiplied by its coin count, summed.
            setSum += cu.getNominal().mul(cnt).getBasicSum();
        }
        log.info("Coin count: " + count + ", set sum=" + setSum + ", payout sum=" + sumPayout + ", input sum=" + sumIncome);
        //по лимиту количества монет
        try {
            short limit = ReferenceManager.getInstance().getPointOptions().getChangeCoinLimit();
            log.info("Coin limit: " + limit);
            // A limit of 0 or less means no limit.
            if (limit > 0 && limit < count) {
                log.info("Limit failed");
                return false;
            }
            //по остатку сдачи
            Integer restLimit = ReferenceManager.getInstance().getPointOptions().getChangeRestLimit();
            log.info("Rest limit: " + restLimit);
            // Unpaid remainder check: payout 1000 with a set worth 950 and a limit of 30 leaves 50
            // > 30, so the payout is refused.
            if (restLimit != null && sumPayout - setSum > restLimit) {
                log.info("Rest limit failed");
                return false;
            }
            //по опасному процентному остатку
            Integer restPercent = ReferenceManager.getInstance().getPointOptions().getChangeRestPercent();
            log.info("Rest percent: " + restPercent);
            // Passes unless the percentage is set and the payout exceeds it as a share of the
            // inserted sum; income 1000, payout 600 and percent 50 give 60%, which refuses.
            if (restPercent == null || restPercent <= 0 || !(sumPayout * 100.0 / sumIncome > restPercent)) {
                return true;
            }
            log.info("Rest percent failed");
        } catch (ReferenceException ex) {
            return true;
        }
        return false;
    }

}
