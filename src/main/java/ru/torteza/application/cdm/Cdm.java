/*
 * Holds one process-wide CashOutModule, which getInstance returns as null until set; setInstance
 * succeeds only while the stored value is still null.
 */
package ru.torteza.application.cdm;

import ru.torteza.hdw.dev.cpd.CashOutModule;

public class Cdm {

    private static CashOutModule instance;

    public static CashOutModule getInstance() {
        return instance;
    }

    public static void setInstance(CashOutModule instance) {
        if (Cdm.instance != null) {
            throw new IllegalStateException("Instance already set");
        }
        Cdm.instance = instance;
    }

}
