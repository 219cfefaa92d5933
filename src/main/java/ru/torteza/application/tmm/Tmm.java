/*
 * Holds one process-wide TransportModule that can be set only once; a second set throws
 * IllegalStateException, and reads before any set return null.
 */
package ru.torteza.application.tmm;

import ru.torteza.ecard.TransportModule;

public class Tmm {
    private static TransportModule instance; //TODO Нужно пересмотреть идею с сингелотнами
    
    public static TransportModule getInstance(){
        return instance;
    }

    public static void setInstance(TransportModule instance) {
        if (Tmm.instance != null) throw new IllegalStateException("Instance already set");
        Tmm.instance = instance;
    }
}
