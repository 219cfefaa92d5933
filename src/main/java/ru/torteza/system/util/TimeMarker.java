/*
 * Time source for EventNotifier's windows; only differences between marks matter.
 */
package ru.torteza.system.util;

public interface TimeMarker {
    public long getMark();
}
