package ru.torteza.app.configuration;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.Map;

/**
 * Класс для хранения серийных номеров устройств
 */

public class SerialNumbersStore implements Serializable {

    private static final long serialVersionUID = 2651247641241471765L;

    /**
     * Тип устройства
     */
    public enum Type {
        VALIDATOR, PRINTER, MODEM, FIRST_MONITOR, SECOND_MONITOR, TERMINAL
    }

    /**
     * Хранилище серийных номеров
     */
    private Map<Type, String> numbers;

    /**
     * Конструктор
     *
     * @param numbers номера
     */
    public SerialNumbersStore(Map<Type, String> numbers) {
        // The given map is stored without a copy and may be null, in which case getSerial throws
        // NullPointerException.
        this.numbers = numbers;
    }

    /**
     * Конструктор
     */
    public SerialNumbersStore() {
        // An EnumMap keyed by Type keeps entries in enum order and does not accept null keys.
        numbers = new EnumMap<>(Type.class);
    }

    /**
     * Свойство
     *
     * @return хранилище серийных номеров, где ключ - код устройства
     */
    public Map<Type, String> getNumbers() {
        return numbers;
    }

    /**
     * Свойство
     *
     * @param numbers хранилище серийных номеров, где ключ - код устройства
     */
    public void setNumbers(Map<Type, String> numbers) {
        this.numbers = numbers;
    }

    /**
     * Вернуть серийный номер устройства
     *
     * @param type тип устройства
     * @return номер
     */
    public String getSerial(Type type) {
        // Returns null when no number is stored for the type.
        return numbers.get(type);
    }

    @Override
    public String toString() {
        return "DeviceSerialNumbers{" +
                "numbers=" + numbers +
                '}';
    }
}
