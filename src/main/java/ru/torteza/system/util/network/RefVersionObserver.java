package ru.torteza.system.util.network;

/**
 * Наблюдатель версии справочников на сервере.
 */
public interface RefVersionObserver {

	void update(long version);
}
