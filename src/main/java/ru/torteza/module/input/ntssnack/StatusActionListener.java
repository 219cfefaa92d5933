package ru.torteza.module.input.ntssnack;

/**
 * Слушатель событий проверки статуса аппарата снеков
 */
public interface StatusActionListener {

    /**
     * Событие ошибки
     *
     * @param answer Ответ о ошибке
     */
    void onError(Object answer);

    /**
     * Событие успеха
     */
    void onSuccess();
}
