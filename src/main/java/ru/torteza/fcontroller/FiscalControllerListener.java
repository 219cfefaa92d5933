package ru.torteza.fcontroller;

/**
 * Слушатель состояния фискального контроллера.
 */
public interface FiscalControllerListener {

	/**
	 * The status holds link, lock and queue size together.
	 */
	void onStatusChanged(FiscalControllerStatus status);
}
