/*
 * Callbacks for switches between battery power and line power.
 */
package ru.torteza.module.ups;

public interface UPSListener {

    void onBatteryMode();

    void onLineMode();
}
