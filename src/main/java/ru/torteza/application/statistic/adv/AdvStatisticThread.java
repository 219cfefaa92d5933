/*
 * Polls every five minutes whether more than a day has passed since the store's current period
 * began; when it has, it resets the store and sends the collected statistics to the server through
 * ClientInterface. Runs until its thread is interrupted.
 */
package ru.torteza.application.statistic.adv;

import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.srv.connector.ClientInterface;

/**
 * Поток который проверяет прошли ли сутки с последнего отправления статистики
 * и если сутки прошли то отправляет статистику на сервер
 */
public class AdvStatisticThread implements Runnable {

    /* Количество милисекунд в сутках */
    private static final long TIMEOUT = 86400000L;

    /* Хранилище статистики */
    private AdvStatisticStore store;
    private ClientInterface clientInterface;

    private Logger log;

    public AdvStatisticThread(AdvStatisticStore store, ClientInterface clientInterface) {
        if (store == null) {
            throw new IllegalArgumentException("Нуждаюсь в AdvStatisticStore");
        }
        if (clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.store = store;
        this.clientInterface = clientInterface;
        log = Logger.getLogger("app");
    }

    @Override
    public void run() {
        log.info("Start thread");
        while (!Thread.currentThread().isInterrupted()) {
            // Elapsed milliseconds since the period start; e.g. a start 25 hours ago gives
            // 90,000,000, above the 86,400,000 limit, so a send happens.
            long current = new Date().getTime() - store.getFrom().getTime();
            if (current > TIMEOUT) {
                log.info("Достигнут лимит времени для обнуления adv статистики");
                clientInterface.sendAdvStatistics(store.resetStatistics());
            }
            try {
                Thread.sleep(5 * 60 * 1000L);
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag ends the while loop at its next check.
                Thread.currentThread().interrupt();
            }
        }
        log.info("Stop thread");
    }
}
