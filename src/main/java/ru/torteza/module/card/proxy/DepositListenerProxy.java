/*
 * Passes card-module deposit errors, card data and results on to a replaceable delegate, and drops
 * them while none is set.
 */
package ru.torteza.module.card.proxy;

import ru.torteza.cards.v2.connector.model.CardData;
import ru.torteza.cards.v2.connector.model.OperationDepositResult;
import ru.torteza.cards.v2.model.CardModuleError;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CardModuleResultListener;

public class DepositListenerProxy<T extends OperationDepositResult> implements CardModuleResultListener<T> {
    /**
     * The wildcard lets a delegate for any OperationDepositResult subtype be set, whatever this
     * proxy's T is. The cost is the raw-typed, unchecked call in onResult.
     */
    private CardModuleResultListener<? extends OperationDepositResult> listener;

    public void setListener(CardModuleResultListener<? extends OperationDepositResult> listener) {
        this.listener = listener;
    }

    @Override
    public void onError(CardModuleError cardModuleError, String s, CardInfo cardInfo) {
        // The field is read once, so the check and the call use the same delegate.
        CardModuleResultListener<? extends OperationDepositResult> l = listener;
        if (l != null) {
            l.onError(cardModuleError, s, cardInfo);
        }
    }

    @Override
    public void onCardData(CardData cardData) {
        CardModuleResultListener<? extends OperationDepositResult> l = listener;
        if (l != null) {
            l.onCardData(cardData);
        }
    }

    @Override
    public void onResult(T t, CardInfo cardInfo) {
        // raw type: the wildcard listener cannot accept T directly
        CardModuleResultListener l = listener;
        if (l != null) {
            l.onResult(t, cardInfo);
        }
    }
}
