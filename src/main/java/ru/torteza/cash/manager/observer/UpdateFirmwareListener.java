package ru.torteza.cash.manager.observer;

/**
 * Слушатель обновления прошивки устройства приёма наличных.
 */
public interface UpdateFirmwareListener {
}
