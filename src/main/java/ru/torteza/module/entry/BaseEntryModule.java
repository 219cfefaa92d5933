package ru.torteza.module.entry;

import ru.torteza.intent.Intent;
import ru.torteza.module.TimeoutManager;

public abstract class BaseEntryModule implements EntryModule {

    @Override
    public int getInactivityTimeout() {
        // The timeout is looked up by module type, so a subclass that overrides getType also
        // changes which timeout applies.
        return TimeoutManager.getInstance()
                .getTimeout(getType());
    }

    /**
     * Тип - точка входа
     *
     * @return точка входа
     */
    @Override
    public int getType() {
        return 1;
    }

    /**
     * Обработчик отмены модуля
     *
     * @param intent текущий интент
     */
    @Override
    public void cancel(Intent intent) {
        // Cancelling an entry module just lets the intent carry on; nothing else is released here.
        intent.process();
    }
}
