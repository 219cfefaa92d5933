/*
 * Intent whose process() calls context.toMainMenu(this), letting the context read its type; the
 * one-argument constructor uses type 0, equal to Intent.TIMEOUT.
 */
package ru.torteza.intent;

import ru.torteza.app.context.ApplicationContext;

/**
 * Выход в главное меню
 */
public class ExitIntent implements Intent {
    private ApplicationContext context;
    private int type;

    public ExitIntent(ApplicationContext context) {
        this(context, 0);
    }

    public ExitIntent(ApplicationContext context, int type) {
        this.context = context;
        this.type = type;
    }

    public void process() {
        context.toMainMenu(this);
    }

    public int getType() {
        return type;
    }
}
