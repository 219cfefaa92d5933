/*
 * Callback contract for reporting whether the display is on or off.
 */
package ru.torteza.app.state;

public interface DisplayStateListener {
    public void onDisplayState(boolean isOn);
}
