/*
 * Supplies time marks as the current seconds value from Timer.currentSec().
 */
package ru.torteza.system.util;

import ru.torteza.app.timer.Timer;

public class AppTimeMarker implements TimeMarker {

    @Override
    public long getMark() {
        return Timer.currentSec();
    }
}
