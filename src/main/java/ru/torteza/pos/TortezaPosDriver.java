package ru.torteza.pos;

import java.util.List;

/**
 * Драйвер pos-терминала: устройство и потоки его обслуживания (их запускает приложение).
 */
public interface TortezaPosDriver {

	TortezaPos getTortezaPos();

	/**
	 * Service threads of the device; starting them is left to the caller.
	 */
	List<Thread> getThreads();
}
