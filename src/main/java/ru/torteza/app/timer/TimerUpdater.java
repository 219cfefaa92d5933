/*
 * Exposes a static increment of the inherited Timer seconds count to this package.
 */
package ru.torteza.app.timer;

class TimerUpdater extends Timer {

    public static void update() {
        current++;
    }
}
