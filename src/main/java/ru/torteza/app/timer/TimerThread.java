/*
 * Advances the shared Timer seconds count by one, then sleeps a second, until its thread is
 * interrupted.
 */
package ru.torteza.app.timer;

public class TimerThread implements Runnable {

    @Override
    public void run() {
        try {
            while (!Thread.currentThread().isInterrupted()) {
                TimerUpdater.update();
                Thread.sleep(1000);
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }

    }

}
