/*
 * Forwards advertisement events from the application environment into an AdvStatisticStore, either
 * one id or a list of ids with an event type; the store does all counting and saving.
 */
package ru.torteza.application.statistic.adv;

import java.util.List;

import ru.torteza.app.AppEnvironmentAdapter;
import ru.torteza.reference.adv.AdvStatisticType;

/**
 * Обработчик всех событий связанных с отображением и взаимодействием с рекламными роликами
 */
public class AdvStatisticEnviromentListener extends AppEnvironmentAdapter {

    private AdvStatisticStore store;

    public AdvStatisticEnviromentListener(AdvStatisticStore store) {
        // The store is required up front, so the event methods never meet a null store.
        if (store == null) {
            throw new IllegalArgumentException("Нуждаюсь в AdvStatisticStore");
        }
        this.store = store;
    }

    @Override
    public void addAdvEvent(int id, AdvStatisticType type) {
        store.addStatistic(id, type);
    }

    @Override
    public void addAdvEvent(List<Integer> ids, AdvStatisticType type) {
        store.addStatistic(ids, type);
    }


}
