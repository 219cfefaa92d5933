package ru.torteza.application;

import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;
import ru.torteza.srv.connector.ClientInterface;

/**
 * Класс, предназначенный для передачи статистики на сервер с заданным интервалом
 * и сохранением ее структуры
 */
public class CashAcceptorStatisticThread implements Runnable {

    /**
     * Время в миллисекундах, по прошествии которого будет произведен сброс данных в
     * StatisticStore и отсылка их на сервер.
     */
    private static final long TIMEOUT = 24*60*60*1000;

    private StatisticStore store;

    private ClientInterface clientInterface;

    private Logger log;

    /**
     * Конструктор класса
     * @param store StatisticStore
     * @param clientInterface ClientInterface
     * @throws IllegalArgumentException если одно из аргументов равно null
     */
    public CashAcceptorStatisticThread(StatisticStore store, ClientInterface clientInterface) {
        if(store == null) {
            throw new IllegalArgumentException("Нуждаюсь в StatisticStore");
        }
        if(clientInterface == null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.store = store;
        this.clientInterface = clientInterface;
        log = Logger.getLogger("app");
    }

    public void run() {
       log.info("Start thread");
       // The loop ends only on interrupt; an interrupt during sleep restores the flag so the check
       // sees it.
       while(!Thread.currentThread().isInterrupted()){
            // This is the age of the current statistics period. With TIMEOUT of 86,400,000 ms,
            // data is sent once the period is older than a day.
            long current = new Date().getTime() - store.getFrom().getTime();
            if(current > TIMEOUT) {
                log.info("Достигнут лимит времени для обнуления статистики");
                // The reset result is what is sent, so the sent data and the new period do not
                // overlap. Timing depends on the store's getFrom moving forward after the reset.
                clientInterface.sendStatistics(store.resetStatistics());
            }
            try {
                // Because of the 5-minute polling step, sending can happen up to about 5 minutes
                // after the day has passed.
                Thread.sleep(5*60*1000); //Интервал проверки - 5 мин.
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
       log.info("Stop thread");
    }

}
