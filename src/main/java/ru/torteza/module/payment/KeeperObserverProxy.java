/*
 * Forwards every keeper notification to two observers in fixed order, the base one first and then
 * the external one. A null observer is skipped.
 */
package ru.torteza.module.payment;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.manager.observer.KeeperObserver;

public class KeeperObserverProxy implements KeeperObserver {

    private KeeperObserver baseObserver;
    private KeeperObserver externalObserver;

    public KeeperObserverProxy(KeeperObserver baseObserver, KeeperObserver externalObserver) {
        this.baseObserver = baseObserver;
        this.externalObserver = externalObserver;
    }

    @Override
    public void update(Keeper keeper, Sum sum) {
        KeeperObserver k = baseObserver;
        if (k != null) {
            k.update(keeper, sum);
        }
        k = externalObserver;
        if (k != null) {
            k.update(keeper, sum);
        }
    }

    @Override
    public void notifyNoMoreNeed() {
        KeeperObserver k = baseObserver;
        if (k != null) {
            k.notifyNoMoreNeed();
        }
        k = externalObserver;
        if (k != null) {
            k.notifyNoMoreNeed();
        }
    }

    @Override
    public String toString() {
        return "KeeperObserverProxy{" +
                "baseObserver=" + baseObserver +
                ", externalObserver=" + externalObserver +
                '}';
    }
}
