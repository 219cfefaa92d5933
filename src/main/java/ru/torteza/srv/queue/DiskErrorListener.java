package ru.torteza.srv.queue;

/**
 * Получает сообщение об ошибке записи очереди на диск.
 */
public interface DiskErrorListener {

	/**
	 * Called on every failed save while the Queue lock is held. A failure to open the files does
	 * not call it.
	 */
	void onDiskError();
}
