/*
 * Relays user-interface events from the card module to a listener that can be set or replaced at
 * any time through setListener. Each callback reads the field into a local once, so the null check
 * and the call see the same listener, and the event is silently dropped when none is set. The
 * cash, balance and dialog callbacks also write their arguments to the pay logger before
 * forwarding, even when no listener will receive them.
 */
package ru.torteza.module.card.proxy;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;
import ru.torteza.cards.v2.module.CardInfo;
import ru.torteza.cards.v2.module.CashRequireListener;
import ru.torteza.cards.v2.module.DialogListener;
import ru.torteza.cards.v2.module.InputFormListener;
import ru.torteza.cards.v2.module.SelectItemListener;
import ru.torteza.cards.v2.module.UserInterfaceEvent;
import ru.torteza.cards.v2.module.UserInterfaceEventListener;

public class CardModuleEventsProxy implements UserInterfaceEventListener {
    private UserInterfaceEventListener listener;

    public void setListener(UserInterfaceEventListener listener) {
        this.listener = listener;
    }

    @Override
    public void onEvent(UserInterfaceEvent userInterfaceEvent, Runnable runnable) {
        // The field is read once, so a concurrent setListener(null) between the check and the call
        // cannot cause a NullPointerException.
        UserInterfaceEventListener l = listener;
        if (l != null) {
            l.onEvent(userInterfaceEvent, runnable);
        }
    }

    @Override
    public void onSelectItem(String s, Map<String, Object> map, SelectItemListener selectItemListener) {
        UserInterfaceEventListener l = listener;
        if (l != null) {
            l.onSelectItem(s, map, selectItemListener);
        }
    }

    @Override
    public void onPinEdit(String s) {
        UserInterfaceEventListener l = listener;
        if (l != null) {
            l.onPinEdit(s);
        }
    }

    @Override
    public void onInputForm(String s, Map<String, String> map, InputFormListener inputFormListener) {
        UserInterfaceEventListener l = listener;
        if (l != null) {
            l.onInputForm(s, map, inputFormListener);
        }
    }

    @Override
    public void onCashRequire(boolean b, AccountInfo accountInfo, CashRequireListener cashRequireListener) {
        UserInterfaceEventListener l = listener;
        // This is logged before the null check, so the event shows in the log whether or not it is
        // forwarded; each argument is written through its toString.
        Logger.getLogger("pay").info("onCashRequire: isEmitent = " + b + "; ai = " + accountInfo + "; cl = " + cashRequireListener);
        if (l != null) {
            l.onCashRequire(b, accountInfo, cashRequireListener);
        }
    }

    @Override
    public void onBalance(OperationBalanceResult operationBalanceResult, CardInfo cardInfo, Runnable runnable) {
        UserInterfaceEventListener l = listener;
        Logger.getLogger("pay").info("onBalance: obr = " + operationBalanceResult + "; ci = " + cardInfo + "; r = " + runnable);
        if (l != null) {
            l.onBalance(operationBalanceResult, cardInfo, runnable);
        }
    }

    @Override
    public void onDialog(String s, String s1, Map<String, Object> map, DialogListener dialogListener) {
        UserInterfaceEventListener l = listener;
        // Both strings and the whole map are written to the log, so whatever they hold ends up in
        // the pay log.
        Logger.getLogger("pay").info("onDialog: string = " + s + "; string1 = " + s1 + "; map = " + map + "; dl = " + dialogListener);
        if (l != null) {
            l.onDialog(s, s1, map, dialogListener);
        }
    }
}
