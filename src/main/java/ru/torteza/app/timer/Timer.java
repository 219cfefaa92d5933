package ru.torteza.app.timer;

/**
 * Seconds counted since the timer thread started, not wall-clock time.
 */
public class Timer {

    //Текущее время в секундах
    static long current = 0;

    /**
     * Получить текущее время в секундах
     * @return текущее время в секундах
     */
    public static long currentSec() {
        return current;
    }

    /**
     * Получить время в минутах (с потерей секунд)
     * @return текущее время в минутах
     */
    public static long currentMin() {
        // Whole minutes only, for example 125 s gives 2.
        return current / 60;
    }

}
