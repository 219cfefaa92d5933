package ru.torteza.update.updater;

/**
 * Решения по ходу обновления: согласие на загрузку, повтор после ошибки, перезапуск.
 */
public interface UpdateControl {

	/**
	 * @param size размер загрузки, байт
	 * @return true - загружать
	 */
	boolean confirmUpdate(int size);

	/**
	 * @param errorCount число ошибок загрузки
	 * @param ex         последняя ошибка
	 * @return true - повторить загрузку
	 */
	boolean confirmRetry(int errorCount, Exception ex);

	/** @return true - обновление можно устанавливать перезапуском */
	boolean confirmRestart();
}
