package ru.torteza.update.updater;

/**
 * Управление обновлением без оператора: загрузка и перезапуск всегда разрешены, после ошибки
 * загрузка повторяется, пока число ошибок меньше заданного.
 */
public class AutoUpdateControl implements UpdateControl {

	private final int attempts;

	/**
	 * @param attempts число попыток загрузки
	 */
	public AutoUpdateControl(int attempts) {
		this.attempts = attempts;
	}

	@Override
	public boolean confirmUpdate(int size) {
		return true;
	}

	@Override
	public boolean confirmRetry(int errorCount, Exception ex) {
		// errorCount includes the current failure. With attempts = 3, errors 1 and 2 retry and the
		// third ends the download; with 1 or less there is no retry.
		return errorCount < attempts;
	}

	@Override
	public boolean confirmRestart() {
		return true;
	}
}
