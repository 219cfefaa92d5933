/*
 * Runs a loop on its own thread that refreshes UserAction about every ten seconds until quit is
 * called, then refreshes once more and ends.
 */
package ru.torteza.app.task;

import org.apache.log4j.Logger;

import ru.torteza.gui.useraction.UserAction;

/**
 * Класс эмулирует активную деятельность. Используется для предотвращения
 * срабатывания неактивности
 */
public class ActiveRunnable implements Runnable {

    private final Logger log;
    /**
     * Set by quit from another thread; the loop checks it after each wait.
     */
    private boolean quit;

    public ActiveRunnable(Logger log) {
        this.log = log;
    }

    /**
     * Вызвать для останова эмуляции
     */
    public void quit() {
        quit = true;
        // Waking the waiting loop ends its ten-second pause early, so it re-checks quit without
        // sitting out the rest of the timeout.
        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (!quit) {
                if (log != null) {
                    log.info("||||  Make user action");
                }
                UserAction.getInstance().update();
                synchronized (this) {
                    wait(10000);
                }
            }
            UserAction.getInstance().update();
            if (log != null) {
                log.info("||||  Stop activity emulator");
            }
        } catch (InterruptedException ex) {
            // Interruption ends the loop without the final update and restores the interrupt flag
            // for the owning thread.
            Thread.currentThread().interrupt();
        }
    }
}
