/*
 * Intent of type BACK that, when processed, calls restore() on the Restorable parent given at
 * construction.
 */
package ru.torteza.intent;

import ru.torteza.module.Restorable;

/**
 * Команда возврата к родительскому модулю
 */
public class BackIntent implements Intent {
    private Restorable parent;

    public BackIntent(Restorable parent) {
        this.parent = parent;
    }

    public void process() {
        parent.restore();
    }

    public int getType() {
        return BACK;
    }
}
