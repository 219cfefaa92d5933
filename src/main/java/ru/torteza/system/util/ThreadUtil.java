package ru.torteza.system.util;

/**
 * Работа с потоками.
 */
public class ThreadUtil {

	private ThreadUtil() {
	}

	/**
	 * Пауза без проверяемого исключения. Прерывание завершает паузу и снова выставляет флаг
	 * прерывания потока, так что циклы с проверкой {@code isInterrupted()} завершаются.
	 *
	 * @param millis длительность в миллисекундах; неположительная - без паузы
	 */
	public static void sleep(long millis) {
		// Thread.sleep rejects negative values, so they are returned from here.
		if (millis <= 0) {
			return;
		}
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
	}
}
