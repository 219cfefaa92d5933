/*
 * Callback for a cancel with an intent, fired once by CardModuleStore.
 */
package ru.torteza.module.card;

import ru.torteza.intent.Intent;

public interface OutCancelListener
{
    public void cancel(Intent intent);
}
