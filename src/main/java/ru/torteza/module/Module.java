/*
 * Contract for an application module: getType returns an integer code such as those below,
 * getInactivityTimeout its idle limit, and cancel ends it with a given Intent.
 */
package ru.torteza.module;

import ru.torteza.intent.Intent;

/**
 * Интерфейс модуля.
 */
public interface Module {
    final int LOCK = 0;
    final int ENTRY = 1;
    final int INPUT = 2;
    final int PAYMENT = 3;
    final int PAYOUT = 4;
    final int PROCESSING = 5;
    final int ENDING = 6;
    final int INFO_MODULE = 7;
    final int SEARCH = 8;
    final int REINIT = 9;
    final int PRESENT = 10;
    final int PRINT = 11;
    final int COMPLETIVE = 12;

    public int getType();

    public int getInactivityTimeout();

    public void cancel(Intent intent);
}
