package ru.torteza.hdw.dev.crd;

import java.util.List;

/**
 * Драйвер картридера: устройство и потоки его обслуживания (их запускает приложение).
 */
public interface CardReaderDriver {

	CardReader getCardReader();

	/**
	 * The caller starts these threads.
	 */
	List<Thread> getThreads();
}
