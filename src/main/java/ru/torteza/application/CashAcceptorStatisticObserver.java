package ru.torteza.application;

import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;

public class CashAcceptorStatisticObserver implements StatisticListener {


    private StatisticStore store;

    /**
     * Контруктор
     * @param store StatisticStore, в который будет помещаться событие
     * @throws IllegalArgumentException если параметр store равен null
     */
    public CashAcceptorStatisticObserver(StatisticStore store) {
        if(store == null) {
            throw new IllegalArgumentException("Нуждаюсь в StatisticStore");
        }
        this.store = store;
    }

    public void notify(Event event) {
        // Every event is passed on unfiltered; how it is counted is up to the store.
        store.addEvent(event);
    }
}
