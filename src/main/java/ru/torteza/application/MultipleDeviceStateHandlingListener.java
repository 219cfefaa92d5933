/*
 * Passes one device state on to every listener in the set, in insertion order. Callers register by
 * adding to the live set returned by getListeners, and a duplicate listener is stored only once.
 */
package ru.torteza.application;

import java.util.LinkedHashSet;
import java.util.Set;

import ru.torteza.hdw.handling.DeviceState;
import ru.torteza.hdw.handling.DeviceStateListener;

public class MultipleDeviceStateHandlingListener implements DeviceStateListener {
    private Set<DeviceStateListener> listeners = new LinkedHashSet<DeviceStateListener>();

    public Set<DeviceStateListener> getListeners() {
        return listeners;
    }

    public void onState(DeviceState ds) {
        for (DeviceStateListener dsl : listeners) {
            dsl.onState(ds);
        }
    }
}
