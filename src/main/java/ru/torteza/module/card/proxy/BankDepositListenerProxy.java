/*
 * Forwards a bank module's deposit outcome to a delegate that can be set after this proxy is
 * handed out, then swapped or cleared later. Calls that arrive while no delegate is set are
 * dropped.
 */
package ru.torteza.module.card.proxy;

import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.BankModuleError;
import ru.torteza.cards.v2.module.BankModuleResultListener;
import ru.torteza.cards.v2.module.CardInfo;

public class BankDepositListenerProxy implements BankModuleResultListener<OperationDepositResult> {
    private BankModuleResultListener<OperationDepositResult> listener;

    public void setListener(BankModuleResultListener<OperationDepositResult> listener) {
        this.listener = listener;
    }

    @Override
    public void onError(BankModuleError cardModuleError, String s) {
        // The local copy keeps the null check and the call on the same delegate even if
        // setListener runs in between.
        BankModuleResultListener<OperationDepositResult> l = listener;
        if(l != null){
            l.onError(cardModuleError, s);
        }
    }

    @Override
    public void onResult(OperationDepositResult operationDepositResult, CardInfo cardInfo) {
        BankModuleResultListener<OperationDepositResult> l = listener;
        if(l != null){
            l.onResult(operationDepositResult, cardInfo);
        }
    }
}
