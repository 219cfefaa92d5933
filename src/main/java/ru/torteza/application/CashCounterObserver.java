/*
 * Counts accepted money by routing each cash unit reported to this observer into one of two
 * CashBox targets, chosen by the unit's type.
 */
package ru.torteza.application;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashObserver;

public class CashCounterObserver implements CashObserver {

    private CashBox cashBox;
    private CashBox coinBox;

    /**
     * Both boxes are required, since notify may pick either one.
     */
    public CashCounterObserver(CashBox cashBox, CashBox coinBox) {
        if(cashBox == null) {
            throw new IllegalArgumentException("Нуждаюсь в CashBox");
        }
        if(coinBox == null) {
            throw new IllegalArgumentException("Нуждаюсь в CoinBox");
        }

        this.cashBox = cashBox;
        this.coinBox = coinBox;
    }

    public void notify(CashUnit cu) {
        // тип 3 - купюра, остальное считается монетой
        if(cu.getType() ==  3 ){
            cashBox.addCash(cu);
        }else{
            coinBox.addCash(cu);
        }
    }

}
