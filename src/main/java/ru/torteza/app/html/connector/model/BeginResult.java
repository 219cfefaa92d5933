/*
 * Immutable result of starting or reinitialising a session: an error code plus the service id,
 * handed to GuiNotifier.onBegin and GuiNotifier.onReinit.
 */
package ru.torteza.app.html.connector.model;

/**
 * Объект содержащий статус загрузки
 * 
 */
public class BeginResult {

	final private int errorCode;
	final private int idService;

	public BeginResult(int errorCode, int idService) {
		this.errorCode = errorCode;
		this.idService = idService;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getIdService() {
		return idService;
	}
}
