package ru.torteza.update.updater;

/**
 * Точка доступа к обработчику обновлений приложения.
 */
public class UpdateSystem {

	/**
	 * volatile so a handler set on one thread is seen by others; it is null until set.
	 */
	private static volatile UpdateHandler updateHandler;

	private UpdateSystem() {
	}

	public static UpdateHandler getUpdateHandler() {
		return updateHandler;
	}

	public static void setUpdateHandler(UpdateHandler handler) {
		updateHandler = handler;
	}
}
