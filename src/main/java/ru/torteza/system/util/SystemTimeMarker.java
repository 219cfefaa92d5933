/*
 * Default clock: whole seconds since the epoch, so windowed timeouts are in seconds.
 */
package ru.torteza.system.util;

public class SystemTimeMarker implements TimeMarker {

    @Override
    public long getMark() {
        return System.currentTimeMillis()/1000;
    }
    
}
